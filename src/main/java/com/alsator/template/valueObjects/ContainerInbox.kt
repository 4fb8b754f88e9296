package com.alsator.template.valueObjects

import app.command.Command

/** The user's chats, newest first; chatCommand starts a new chat. */
class ContainerInbox : ContainerList() {

    var chatCommand: Command? = null
}
