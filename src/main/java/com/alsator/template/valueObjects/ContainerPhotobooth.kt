package com.alsator.template.valueObjects

import app.command.Command
import app.container.Container

/** The photobooth: its images are the frames; shareCommand takes the taken photo (a File). */
class ContainerPhotobooth : Container() {

    var mode: Int = 1
    var images: MutableList<ContainerImage> = ArrayList()
    var shareCommand: Command? = null
}
