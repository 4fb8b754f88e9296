package com.alsator.template.valueObjects

/** An attendee in a list, opened as a profile; loaded from the Users table by id. */
open class ContainerAttendee : ContainerUser()
