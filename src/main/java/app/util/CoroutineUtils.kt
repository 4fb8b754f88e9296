package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.widget.Size
import java.io.File

/** Image file helpers for background work. */
object CoroutineUtils {

    /** The file with links and relative parts resolved. */
    fun resolve(file: File): File = file.canonicalFile

    /** Decodes [file] subsampled by a power of two, never below [size]; null if it cannot be decoded. */
    fun decodeScaled(context: Context, file: File, size: Size): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        while (size.width > 0 && size.height > 0 &&
            bounds.outWidth / (sample * 2) >= size.width && bounds.outHeight / (sample * 2) >= size.height
        ) {
            sample *= 2
        }
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
