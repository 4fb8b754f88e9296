package app.util

import android.media.ExifInterface

/** Reads EXIF tags of the image at [path]. */
class ExifReader(path: String) {

    private val exif = ExifInterface(path)

    fun getAttributeInt(defaultValue: Int, tag: String): Int = exif.getAttributeInt(tag, defaultValue)
}
