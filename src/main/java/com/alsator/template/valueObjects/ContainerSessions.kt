package com.alsator.template.valueObjects

/** A list of sessions: mode 1 is a session folder of the project, 2 the user's agenda. */
class ContainerSessions : ContainerFolder() {

    var mode: Int = 0
}
