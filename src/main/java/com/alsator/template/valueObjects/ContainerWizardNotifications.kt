package com.alsator.template.valueObjects

import app.command.Command

/** The notifications step; allow asks for push notifications. */
class ContainerWizardNotifications : ContainerWizardBase() {

    var allowCommand: Command? = null
}
