package com.alsator.template.valueObjects

import app.command.Command
import app.container.Container

/** Writing or editing one message; saveCommand sends it, deleteCommand deletes or discards it. */
class ContainerMessageEdit(val message: ContainerMessage) : Container() {

    var saveCommand: Command? = null
}
