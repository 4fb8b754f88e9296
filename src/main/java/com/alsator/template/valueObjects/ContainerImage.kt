package com.alsator.template.valueObjects

import app.container.Container

/** An image of the project; file is the picture and previewFile its preview. */
open class ContainerImage : Container()
