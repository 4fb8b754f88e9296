/*
 * Holds one message between a sender and a recipient: an optional command for each content block
 * kind, the send time, text, extra data kept in insertion order, and read, deleted, sort order,
 * version and priority values; the class is open for subclassing.
 */
package com.alsator.template.valueObjects

import app.command.Command
import java.util.Date
import app.container.Container

open class ContainerMessage : Container() {

    var textBlock: Command? = null
    var imageBlock: Command? = null
    var linkBlock: Command? = null
    var buttonBlock: Command? = null
    var cardBlock: Command? = null
    var videoBlock: Command? = null
    var fileBlock: Command? = null

    var sender: ContainerUser? = null
    var recipient: ContainerUser? = null

    var sentAt: Date? = null
    var text: String? = null
    var extras: LinkedHashMap<Any,Any> = linkedMapOf()
    var isRead: Boolean = false

    var sortOrder: Int = 0
    var isDeleted: Boolean = false
    var version: Int = 0
    var priority: Int = 1
}
