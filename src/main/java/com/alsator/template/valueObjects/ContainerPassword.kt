package com.alsator.template.valueObjects

import app.command.Command
import app.container.Container

/** The password reset screen; the mail address is the inherited identifier. */
class ContainerPassword : Container() {

    var resetCommand: Command? = null
}
