package com.alsator.template.valueObjects

import java.util.Date

/** A picture of the gallery, with the time it was taken. */
class ContainerPicture : ContainerImage() {

    var takenOn: Date? = null
}
