package com.alsator.template.valueObjects

import app.command.Command
import app.container.Container

/** The login screen: the entered identifier (inherited) and password, and its three actions. */
class ContainerLogin : Container() {

    var password: String? = null

    /** 3 after returning from a password reset. */
    var notice: Int = 0

    var forgotCommand: Command? = null
    var loginCommand: Command? = null
    var privacyCommand: Command? = null
}
