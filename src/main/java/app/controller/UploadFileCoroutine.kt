/*
 * Uploads a file: it opens the connection, writes the request string under a Request field,
 * attaches the source file, and reads the body only on HTTP 200. The parsed FTResponse, or a new
 * one with status 1 on any failure, is delivered to InterfaceHandler.handleResponses on the main
 * dispatcher of viewScope.
 */
package app.controller

import android.util.Log
import app.data.AppGlobals
import app.network.HttpRequest
import com.alsator.template.handlers.InterfaceHandler
import com.alsator.template.valueObjects.RequestFile
import ftcore.FTResponse
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun UploadFileCoroutine(
    viewScope: CoroutineScope,
    handler: InterfaceHandler,
    requestObject: RequestFile,
    requestStr: String,
) {
    val s = try {
            val req = HttpRequest()

            try {
                req.open();
                req.addField("Request", null);
                req.output.write(requestStr);
            } catch (e: IOException) {
                // Write errors are wrapped in HttpException, which the outer catch still turns
                // into a null body.
                throw HttpRequest.HttpException(e)
            }

            // A null sourceFile makes the !! throw, and this is caught and reported as status 1.
            req.addFile(requestObject.sourceFile!!.name, requestObject.sourceFile!!)

            // The status is read only after the field and the file have been written.
            var string = HttpURLConnection.HTTP_OK
                .takeIf { it == req.statusCode() }
                ?.run { req.responseBody() }

            string
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    val response =  if(s != null) {
        if(AppGlobals.debug == 1)
            Log.d("Response", s)

        handler.serializer.parse(s) as? FTResponse
    } else
        null

    // Unlike DownloadResponseCoroutine, a parsed response with a null status is passed on
    // unchanged.
    val finalResponse = response ?: FTResponse().apply { status = 1 }

    viewScope.launch(Dispatchers.Main) {
        InterfaceHandler.handleResponses(handler, requestObject, finalResponse)
    }
}
