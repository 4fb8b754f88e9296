package app.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import com.alsator.template.MainActivity
import java.io.File
import java.io.FileOutputStream

/**
 * Picks a photo from the camera or the photo library through MainActivity's result callback and
 * hands it on as a file in the cache directory (null when nothing was picked).
 */
class Navigator {
    enum class Source { Camera, PhotoLibrary }

    interface Listener {
        fun onFileChosen(file: File?)
    }

    fun pickFile(context: Context, source: Source, listener: Listener) {
        val activity = MainActivity.sharedActivity ?: return
        val intent = when (source) {
            Source.Camera -> Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            Source.PhotoLibrary -> Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        activity.permissionListener = object : MainActivity.ResultListener {
            override fun onPermissionResult(code: Int, result: Int, permission: String) {
            }

            override fun onActivityResult(code: Int, result: Int, intent: Intent?) {
                if (code != REQUEST_PICK) return
                activity.permissionListener = null
                listener.onFileChosen(if (result == Activity.RESULT_OK && intent != null) storeResult(context, intent) else null)
            }
        }
        activity.startActivityForResult(intent, REQUEST_PICK)
    }

    /** The camera returns a bitmap in the "data" extra, the library a content uri; both are copied to a new file. */
    fun storeResult(context: Context, intent: Intent): File? {
        val target = File(context.cacheDir, "picked_${System.currentTimeMillis()}.jpg")
        val uri = intent.data
        @Suppress("DEPRECATION")
        val bitmap = intent.extras?.get("data") as? Bitmap
        if (uri != null) {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { stream -> FileOutputStream(target).use { stream.copyTo(it) } }
        } else if (bitmap != null) {
            FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } else {
            return null
        }
        return target
    }

    companion object {
        const val REQUEST_PICK = 7001
        val instance = Navigator()
    }
}
