package com.alsator.template.valueObjects

import app.command.Command
import app.container.Container

/** The dashboard: a copy of the current user and the content items below it. */
class ContainerDashboard : Container() {

    var user: ContainerUser = ContainerUser()

    var profileCommand: Command? = null

    val items: List<Container> get() = children.filterIsInstance<Container>()
}
