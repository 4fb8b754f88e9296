package com.alsator.template.valueObjects

import app.container.Container

/** A video; the video is the container's file. */
class ContainerVideo : Container() {

    var autoplay: Boolean = false
}
