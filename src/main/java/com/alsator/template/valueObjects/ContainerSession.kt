/*
 * A folder holding a session's opening and closing commands, owner and guest spans, an active
 * flag, events and notes.
 */
package com.alsator.template.valueObjects

import app.command.Command
import time.TimeSpan

class ContainerSession : ContainerFolder() {

    var opening: Command? = null
    var closing: Command? = null

    var owner: TimeSpan? = null
    var guest: TimeSpan? = null
    var isActive: Boolean = false

    var events: ArrayList<Any> = arrayListOf<Any>()
    var notes: ArrayList<Any> = arrayListOf<Any>()
}
