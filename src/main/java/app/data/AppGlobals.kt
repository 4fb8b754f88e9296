package app.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/** App globals: debug flag and storage directories, plus file copy and unzip. */
object AppGlobals {
    /** 1 when a debugger is attached (enables debug logging). */
    @JvmField var debug: Int = 0

    /** filesDir/content */
    lateinit var contentDirectory: File

    /** content/projects */
    lateinit var projectsDirectory: File

    /** content/files, the file cache */
    lateinit var filesDirectory: File

    /** filesDir/shares */
    lateinit var sharesDirectory: File

    /** Copies [source] over [target]; false when that fails. */
    fun copyFile(source: File, target: File): Boolean = try {
        source.copyTo(target, true)
        true
    } catch (e: IOException) {
        false
    }

    /** Unzips [zip] into [directory]. */
    fun unzip(context: Context, zip: File, directory: File) {
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            var entry = input.nextEntry
            while (entry != null) {
                val file = File(directory, entry.name)
                if (!file.canonicalPath.startsWith(directory.canonicalPath + File.separator)) throw IOException(entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { input.copyTo(it) }
                }
                entry = input.nextEntry
            }
        }
    }
}
