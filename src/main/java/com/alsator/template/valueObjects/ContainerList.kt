package com.alsator.template.valueObjects

import app.container.Container
import app.style.IconFont

/**
 * A list screen; the "containers" property change tells the screen to reload. The empty icon and
 * text show when the list has nothing.
 */
open class ContainerList : Container() {

    var containers: List<Container> = emptyList()
    /** The container this list was opened for, if any. */
    var origin: Container? = null
    var emptyIcon: IconFont.Icon = IconFont.Icon.Unknown
    var emptyText: String? = null
}
