package com.alsator.template.valueObjects

import app.container.Container

/** Shows a photo taken in the photobooth, for sharing; the photo is file.thumbnailFile. */
class ContainerPhotoboothShare(file: ContainerFile) : Container() {

    init {
        this.file = file
    }
}
