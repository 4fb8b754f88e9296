package com.alsator.template.valueObjects

import app.command.Command

/** The welcome step; start moves on. */
class ContainerWizardWelcome : ContainerWizardBase() {

    var startCommand: Command? = null
}
