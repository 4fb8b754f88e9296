/*
 * Downloads one file over HTTP into a ".download" temp file beside the target, then swaps it into
 * place. Afterwards it hands an FTResponse to InterfaceHandler on the main dispatcher. The
 * transfer runs on the calling thread. Only the response delivery is launched in the given scope.
 * Whether the temp file exists after the transfer is the only signal of success.
 */
package app.controller

import app.network.HttpRequest
import app.net.HttpTask
import com.alsator.template.handlers.InterfaceHandler
import com.alsator.template.valueObjects.RequestFile
import ftcore.FTResponse
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun downloadFileTask(coroutineScope: CoroutineScope, handler: InterfaceHandler, request: RequestFile, jsonRequest: String) {
    // A missing targetFile throws here, before any file or network work and outside the try, so no
    // response is delivered.
    val targetFile = request.targetFile!!
    val tmpFile = File(targetFile.path + ".download")

    // A temp file left from an earlier run is never taken for this download.
    tmpFile.delete()
    try {
        if (tmpFile.parentFile != null && !tmpFile.parentFile!!.exists()) {
            tmpFile.parentFile!!.mkdirs()
        }

        val http = HttpRequest()
        // The JSON is URL-encoded so its own '&' and '=' characters cannot split the Request
        // parameter.
        http.addParameter("Request=" + URLEncoder.encode(jsonRequest, "UTF-8"))

        val status = http.statusCode()
        // Any status other than 200 creates no temp file, so the call ends with status 1 and the
        // old target is kept.
        if (HttpURLConnection.HTTP_OK == status) {
            val outputStream: BufferedOutputStream
            try {
                val tmpStream = FileOutputStream(tmpFile)
                outputStream = BufferedOutputStream(tmpStream, 8192)
            }
            catch (error: FileNotFoundException) {
                // Rethrown as HttpException, which the outer catch handles like any other failure.
                throw HttpRequest.HttpException(error)
            }

            val task = HttpTask(http, outputStream, outputStream)
            task.call()
        }
    }
    catch (exception: Exception) {
        exception.printStackTrace()
        // A transfer that failed midway leaves no temp file, so the cached target stays.
        tmpFile.delete()
    }

    val response = FTResponse()
    // Success path: the old target is deleted first, then the temp file is renamed onto the target
    // path.
    if (tmpFile.exists()) {
        val sourceFile = request.targetFile!!
        if (sourceFile.exists()) {
            sourceFile.delete()
        }
        tmpFile.renameTo(request.targetFile!!)

        // Status 0 reports success and 1 reports failure.
        response.status = 0
    }
    else {
        response.status = 1
    }

    coroutineScope.launch(Dispatchers.Main) {
        InterfaceHandler.handleResponses(handler, request, response)
    }
}
