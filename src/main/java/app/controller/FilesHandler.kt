/*
 * Tracks ContainerFile items that need a file by name. When a file is neither cached nor bundled,
 * it goes into pendingFiles, and the first waiter for a name queues a RequestFile on which this
 * handler listens. Progress events from that request reach every waiter through propertyChange.
 * When the response appears in model.responses, onItemAdded consumes it, sets state 3 or 4 and
 * calls scaleFile. accept handles the reverse direction: it queues a RequestFile that carries a
 * local thumbnail, and the response later moves that thumbnail into the cache. requestedNames
 * makes getCacheFile copy a bundled asset only the first time a name is asked for.
 */
package app.controller

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.view.WindowManager
import app.command.Command
import app.container.Container
import app.container.ContainerList2
import app.data.AppGlobals
import app.data.AppState
import app.data.Database
import app.util.CoroutineUtils
import app.util.ExifReader
import app.util.StringUtils
import app.widget.Size
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestFile
import ftcore.valueObjects.FTResponseResource
import java.beans.PropertyChangeEvent
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Keeps downloaded and bundled files in AppGlobals.filesDirectory, keyed by file name, queues one
 * RequestFile per missing name and writes width-limited image copies next to the originals.
 */
class FilesHandler(state: AppState, database: Database, context: Context, dataSource: DataSource) :
    BaseHandler(state, database, context, dataSource) {

    /**
     * Dictionary of pending files; key is the file name, value is a list of ContainerFiles.
     */
    val pendingFiles = mutableMapOf<String, MutableList<ContainerFile>>()

    /**
     * Reacts only to additions to model.responses, and only to RequestFiles that this handler
     * registered itself as listener on. Everything else is left for other handlers. Requests with
     * a sourceFile come from accept; those without one come from addItem.
     */
    override fun onItemAdded(collection: ContainerList2<RequestBase>, element: RequestBase) {
        var pending = model.responses
        if (collection !== pending) {
            return
        }

        if (element is RequestFile) {
            val requestFile = element as RequestFile

            // The listener check tells this handler's requests apart from RequestFiles queued by
            // other code.
            val listening = requestFile.changeSupport.propertyChangeListeners?.any { x -> x === this } ?: false
            if (!listening) {
                return
            }

            // The response is taken out of the list before it is processed, so it is handled only
            // once.
            collection.remove(element)

            if (requestFile.sourceFile != null) {
                // owner was set to the ContainerFile in accept, so this cast holds for requests
                // built there.
                val sourceFile = requestFile.owner as ContainerFile
                sourceFile.response = requestFile.response as? FTResponseResource

                if (sourceFile.response?.getValue("Hash") != null) {
                    // Builds "Hash.Extension" after dropping blank entries, e.g.
                    // "ab12" and "jpg" give "ab12.jpg". If both entries are dropped, takeIf yields
                    // null and the !! throws.
                    val name = arrayOf(
                        sourceFile.response!!.getString("Hash"),
                        sourceFile.response!!.getString("Extension")
                    ).filter { x -> !StringUtils.isBlank(x) }.takeIf { it.isNotEmpty() }?.joinToString(separator=".")!!

                    // If a file with that name already exists in the cache, possibly copied from
                    // the bundled assets by getCacheFile, the local thumbnail is a duplicate and
                    // is deleted. Otherwise it is moved into the cache.
                    val targetFile = getCacheFile(name)
                    if (targetFile.exists()) {
                        try {
                            requestFile.sourceFile!!.delete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        try {
                            requestFile.sourceFile!!.renameTo(targetFile)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Runs whether or not the response carried a Hash.
                sourceFile.previewInfo?.execute(null, false)
            } else {
                // HashWithExtension holds the file name set in addItem, so it is the pendingFiles
                // key. The !! throws if the value is missing.
                val files = pendingFiles[requestFile.getValue("HashWithExtension")!!]
                if (files != null) {
                    for (file in files) {
                        // A missing response fails this test too, so every waiter ends in state 4.
                        // Only status 0 leads to state 3 and scaling.
                        if (requestFile.response?.status == 0) {
                            file.firePropertyChange(null, null, "downloadProgress")

                            file.fileState = 3
                            scaleFile(file)
                        } else {
                            file.firePropertyChange(null, null, "downloadProgress")
                            file.fileState = 4
                        }
                    }
                }

                // The whole list is dropped, so a later addItem for the same name starts a fresh
                // request.
                pendingFiles.remove(requestFile.getValue("HashWithExtension")!!)
            }
        }
    }

    /**
     * Names getCacheFile has already handled, in first-request order. getCacheFile only adds to
     * this set.
     */
    val requestedNames: LinkedHashSet<String> = linkedSetOf()

    /**
     * Returns the path of the file under filesDirectory. On the first call for a name whose file
     * is absent, it tries to fill the file from the bundled assets/files/<name>. Later calls skip
     * the copy even if the file is still missing, because a download is expected to write it.
     */
    fun getCacheFile(name: String): File {
        val targetFile = File(AppGlobals.filesDirectory, name)
        // Later calls return the path without checking whether the file exists.
        if (requestedNames.contains(name)) {
            return targetFile
        }

        requestedNames.add(name)
        if (targetFile.exists()) {
            return targetFile
        }

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            // The asset is opened before the output file is created, so a missing asset throws
            // before an empty file is left at the target path.
            val stream = context.assets.open("files/$name")
            inputStream = stream
            outputStream = FileOutputStream(targetFile)

            val buffer = ByteArray(1024)
            var bytesRead: Int
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while (stream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }

            outputStream.flush()
        }
        catch (e: FileNotFoundException) {
            // file not found, ignore
        }
        catch (e: IOException) {
            e.printStackTrace()
            // A partial copy is not kept as a cached file.
            targetFile.delete()
        }

        // Each stream is closed in its own try, so a failure closing the input does not skip
        // closing the output.
        try {
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            outputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return targetFile
    }

    /**
     * Only files in state 3 get a width-limited copy; in any other state file.localFile is set to the
     * original cached file.
     */
    fun scaleFile(file: ContainerFile) {
        // Without a name nothing happens, and localFile stays as it was.
        val name = file.fileName ?: return

        val targetFile = getCacheFile(name)

        // Neither downloaded nor bundled: localFile is not touched.
        if (!targetFile.exists()) {
            return
        }

        // we have a cached file
        if (file.fileState == 3) {
            // length serves as the maximum width. A null or 0 length uses the original file
            // unscaled.
            val maxSize = file.length
            if (maxSize == null || maxSize == 0) {
                file.localFile = targetFile

                return
            }

            // The scaled copy is named "<name>.<length>", e.g. "ab12.jpg.800". Each width gets its
            // own file, and it is reused on later calls.
            val scaledFile = File(AppGlobals.filesDirectory, "$name.$maxSize")

            if (scaledFile.exists()) {
                file.localFile = scaledFile

                return
            }

            // State 2 marks scaling in progress. The coroutine below always finishes by setting 3
            // or 4 on the main thread.
            file.fileState = 2

            GlobalScope.launch(Dispatchers.IO) {
                val toWidth = file.length?.toDouble()

                val exists = targetFile.exists()

                var done = false
                if (exists) {
                    val sourceFile = CoroutineUtils.resolve(targetFile)

                    var width = 0

                    var height = 0

                    // image size could not be read: nothing is scaled
                    var readable = true

                    // If the EXIF read throws, readable stays false. Nothing is written, and the
                    // file ends in state 4.
                    try {
                        val exif = ExifReader(sourceFile.absolutePath)

                        width = exif.getAttributeInt(0, "ImageWidth")
                        height = exif.getAttributeInt(0, "ImageLength")
                    } catch (e: Exception) {
                        readable = false
                    }

                    if (readable) {
                        // EXIF gave no width, so the size is read from the image header instead.
                        if (width == 0) {
                            //decode bounds of image without actually decoding image.
                            val options = BitmapFactory.Options()
                            options.inJustDecodeBounds = true
                            BitmapFactory.decodeFile(sourceFile.absolutePath, options)

                            width = options.outWidth
                            height = options.outHeight
                        }

                        // Example: toWidth 800 and width 3200 give 0.25, so the decode target is
                        // 800 by a quarter of the height. Narrower images are capped at factor
                        // 1.0. A width still 0 gives an infinite quotient, which is also capped at
                        // 1.0.
                        val sampleFactor = min(if (toWidth != null) toWidth / width else 1.0, 1.0)
                        val sampleSize = Size((width * sampleFactor).toInt(), (height * sampleFactor).toInt())

                        var scaledBitmap = CoroutineUtils.decodeScaled(context, sourceFile, sampleSize)
                        if (scaledBitmap != null) {
                            // The decoded width is checked again, so a bitmap still wider than
                            // toWidth is shrunk by the step below.
                            val scaledWidth = scaledBitmap.width
                            val scaledHeight = scaledBitmap.height
                            // scale only if wider than toWidth

                            val scaleFactor = if (toWidth != null) toWidth / scaledWidth else 1.0

                            var targetWidth = scaledWidth
                            var targetHeight = scaledHeight
                            // Example: a 1000-wide bitmap with toWidth 800 gives 0.8, so it is
                            // resized to 800 by 0.8 of its height. Factors of 1.0 or more keep the
                            // size.
                            if (scaleFactor < 1.0) {
                                // not scaling up!
                                targetWidth = (scaledWidth * scaleFactor).toInt()
                                targetHeight = (scaledHeight * scaleFactor).toInt()

                                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, targetWidth, targetHeight, true)
                            }

                            try {
                                val out = FileOutputStream(scaledFile)
                                val format =
                                    if (StringUtils.isPng(scaledFile.path.lowercase())) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                                // Written at quality 100. PNG is used only when StringUtils.isPng
                                // accepts the lowercased scaled path; otherwise JPEG.
                                scaledBitmap.compress(format, 100, out)
                                out.close()

                                // done becomes true only if compress and close finish without an
                                // exception. Any failure is swallowed and ends as state 4.
                                done = true
                            } catch (ignored: Exception) {}
                        }
                    }
                }

                // file.localFile points at scaledFile even when nothing was written; state 4 marks that
                // case.
                launch(Dispatchers.Main) {
                    file.localFile = scaledFile
                    file.fileState = if(done) 3 else 4
                    // Listeners on the file see the final state through this "state" event.
                    file.firePropertyChange(null, null, "state")
                }
            }

            return
        }

        // Any state other than 3 uses the original cached file directly.
        file.localFile = targetFile
    }

    /**
     * A file that is already cached or bundled goes straight to scaleFile. A missing one is put in
     * state 2 and added to pendingFiles under its name. The same file added twice is listed once.
     */
    override fun addItem(item: Container, deleteObjects: Boolean) {
        if (item is ContainerFile) {
            var file = item

            file.setState(1)

            var name = file.fileName

            if (name != null) {
                //-- simple cache
                val targetFile = getCacheFile(name)

                if (!targetFile.exists()) {
                    file.firePropertyChange(null, null, "downloadProgress")
                    file.fileState = 2

                    var list = pendingFiles[name]
                    if (list == null) {
                        list = mutableListOf()
                    }
                    if (!list.contains(file)) {
                        list.add(file)
                        pendingFiles[name] = list

                        // Only the first waiter for a name creates the request. Later waiters
                        // share it and are notified from onItemAdded.
                        if (list.size == 1) {
                            val winManager =
                                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            val point = Point()
                            winManager.defaultDisplay.getSize(point)

                            var request = RequestFile()
                            request.setValue(name, "HashWithExtension")// actual filename
                            request.targetFile = targetFile
                            // The requested width is the longer screen side, e.g. 2340.0 on a
                            // 1080x2340 display.
                            request.setValue(java.lang.Double.valueOf(max(point.x, point.y).toDouble()), "Width")

                            //-- insert callback handler
                            request.changeSupport.addPropertyChangeListener(this)
                            if (file.priority == 1) {
                                model.requests.add(0, request)
                            } else {
                                model.requests.add(request)
                            }
                        }
                    }

                    // A priority 1 file moves an already queued request for its name to the front.
                    // Index 0 is skipped because it is already first.
                    if (file.priority == 1) {
                        val requests = model.requests
                        val size = requests.size
                        for (i in 0 until size) {
                            val request = requests[i]
                            if ((request as? RequestFile)?.getValue("HashWithExtension") == name && i > 0) {
                                requests.moveToFront(requests[i])
                                break
                            }
                        }
                    }

                    return
                }
            }

            // A file with no name reaches here too, and scaleFile then returns at once.
            scaleFile(file)
        }
    }

    /**
     * Compares the command by identity with the two commands made in initItem. Any other command,
     * or a non-file context, returns true.
     */
    override fun accept(command: Command, argument: Any?, later: Boolean): Boolean {
        if (command.context is ContainerFile) {
            val file = command.context as ContainerFile
            if (command === file.sourceInfo) {
                if (file.thumbnailFile == null) {
                    return false
                }

                // With later set, nothing is queued, and the call still returns true.
                if (!later) {
                    val request = RequestFile()
                    request.sourceFile = file.thumbnailFile
                    request.owner = file

                    request.changeSupport.addPropertyChangeListener(this)
                    model.requests.add(request)
                }
            } else if (command === file.command) {
                var name = file.fileName
                if (name == null && file.thumbnailFile == null) {
                    return false
                }

                val targetFile: File = if (name != null) {
                    getCacheFile(name)
                } else {
                    file.thumbnailFile!!
                }

                // Opens the cached copy when the file has a name, otherwise the thumbnail, and
                // returns openUri's result.
                return openUri(Uri.fromFile(targetFile), true, later)
            }
        }

        return true
    }

    /**
     * Clears the two commands created in initItem.
     */
    override fun releaseItem(data: Container, remote: Boolean) {
        if (data is ContainerFile) {
            data.sourceInfo?.clear()
            data.command?.clear()
        }
    }

    /**
     * Removes the file from its name's waiting list. The shared download request is dropped only
     * when no other file still waits on that name.
     */
    override fun removeItem(data: Container?, remote: Boolean) {
        if (data is ContainerFile) {
            if (data.fileName == null) {
                return
            }

            val removal = mutableListOf<RequestFile>()
            for (request in model.requests) {
                if (request !is RequestFile) {
                    continue
                }

                val listening = request.changeSupport.propertyChangeListeners?.any { x -> x === this } ?: false
                if (!listening) {
                    continue
                }

                // The request stays while another file still waits on the same name.
                if (request.getValue("HashWithExtension") == data.fileName!! && pendingFiles[data.fileName!!].orEmpty().all { it === data }) {
                    removal.add(request)
                }
            }

            for (request in removal) {
                model.requests.remove(request)
            }

            val files = pendingFiles[data.fileName!!]
            files?.remove(data)
        }
    }

    /**
     * Each progress event from a RequestFile is passed on as a downloadProgress event to every
     * file waiting on that name. The !! throws for a request without HashWithExtension.
     */
    override fun propertyChange(event: PropertyChangeEvent?) {
        super.propertyChange(event)

        if (event != null && event.source is RequestFile && event.propertyName == "progress") {
            val request = event.source as RequestFile

            val files = pendingFiles[request.getValue("HashWithExtension")!!]
            if (files != null) {
                for (file in files) {
                    file.firePropertyChange(null, null, "downloadProgress")
                }
            }
        }
    }

    /**
     * Gives each file its own pair of commands, which accept recognises by identity.
     */
    override fun initItem(data: Container, remote: Boolean) {
        if (data is ContainerFile) {
            data.sourceInfo = Command(this, data)
            data.command = Command(this, data)
        }
    }
}
