package com.alsator.template.valueObjects

/** The list of projects the user may choose from after logging in; its items are ContainerProject. */
class ContainerProjects : ContainerList()
