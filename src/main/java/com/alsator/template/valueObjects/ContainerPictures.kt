package com.alsator.template.valueObjects

import app.container.Container

/** The picture gallery; a "pictures" property change tells the screen to reload. */
class ContainerPictures : Container() {

    var items: List<ContainerPicture> = emptyList()
}
