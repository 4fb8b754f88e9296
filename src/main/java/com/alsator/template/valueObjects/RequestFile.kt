package com.alsator.template.valueObjects

import java.beans.PropertyChangeSupport
import java.io.File

/** A file transfer: a download into [targetFile] or an upload of [sourceFile]. */
open class RequestFile : RequestBase() {

    /** Where a download is stored. */
    var targetFile: File? = null

    /** The file an upload sends. */
    var sourceFile: File? = null

    /** The ContainerFile the transfer is for. */
    var owner: Any? = null

    val changeSupport = PropertyChangeSupport(this)
}
