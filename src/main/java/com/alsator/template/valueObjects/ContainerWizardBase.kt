package com.alsator.template.valueObjects

import app.command.Command
import app.container.Container

/** An onboarding wizard step: next moves on, skip passes the step. */
open class ContainerWizardBase : Container() {

    var nextCommand: Command? = null
    var skipCommand: Command? = null
}
