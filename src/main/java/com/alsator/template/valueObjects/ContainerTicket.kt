/*
 * Pairs a user with a project, both fixed at construction.
 */
package com.alsator.template.valueObjects

import app.container.Container

class ContainerTicket(val user: ContainerUser, val project: ContainerProject) : Container()
