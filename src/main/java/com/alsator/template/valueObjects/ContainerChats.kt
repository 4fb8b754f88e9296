package com.alsator.template.valueObjects

/** The chat partner picker: the attendees who accept messages. */
class ContainerChats : ContainerAttendees()
