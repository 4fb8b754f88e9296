/*
 * Describes one file for display and transfer: its name, pixel size and length, local and
 * thumbnail copies, a response resource, source and preview commands, and integer state and
 * priority values that both start at 1.
 */
package com.alsator.template.valueObjects

import app.command.Command
import ftcore.valueObjects.FTResponseResource
import java.io.File
import app.container.Container

class ContainerFile : Container() {

    var sourceInfo: Command? = null
    var previewInfo: Command? = null

    var fileName: String? = null
    var pixelWidth: Int? = null
    var pixelHeight: Int? = null
    var length: Int? = null

    var localFile: File? = null
    var thumbnailFile: File? = null
    var response: FTResponseResource? = null

    var fileState: Int = 1

    var priority: Int = 1

    // Only notifies observers of a state change, the value is not stored
    fun setState(value: Int) {
        firePropertyChange(null, null, "state")
    }
}
