package com.alsator.template.valueObjects

import app.command.Command

/** A chat with one partner: its messages, newest first; writeCommand opens a new message. */
open class ContainerMessages : ContainerChat() {

    var writeCommand: Command? = null
}
