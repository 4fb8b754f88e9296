/*
 * Posts the request string as a URL-encoded Request parameter and reads the body only when the
 * status is HTTP 200. The body is parsed by the handler's serializer, and the resulting FTResponse
 * is delivered to InterfaceHandler.handleResponses on the main dispatcher of viewScope.
 */
package app.controller

import android.util.Log
import app.data.AppGlobals
import app.network.HttpRequest
import com.alsator.template.handlers.InterfaceHandler
import com.alsator.template.valueObjects.RequestBase
import ftcore.FTResponse
import java.net.HttpURLConnection
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun DownloadResponseCoroutine(
    viewScope: CoroutineScope,
    request: String,
    handler: InterfaceHandler,
    requestObject: RequestBase,
) {
    val s = try {
            val req = HttpRequest()
            req.addParameter("Request=" + URLEncoder.encode(request, "UTF-8"))
            var string = req.statusCode()
                .takeIf { it == HttpURLConnection.HTTP_OK }
                ?.run { req.responseBody() }

            string
        } catch (e: Exception) {
            // Any exception becomes a null body, so a response is still delivered.
            e.printStackTrace()
            null
        }

    val response =  if(s != null) {
        if(AppGlobals.debug == 1)
            Log.d("Response", s)

        handler.serializer.parse(s) as? FTResponse
    } else
        null

    // No body, or one that does not parse to an FTResponse, yields status 1; a parsed response
    // with a null status is set to 0.
    val finalResponse = response ?: FTResponse().apply { status = 1 }
    if (finalResponse.status == null)
        finalResponse.status = 0

    // Delivery is launched, not awaited, so this function returns before handleResponses runs.
    viewScope.launch(Dispatchers.Main) {
        InterfaceHandler.handleResponses(handler, requestObject, finalResponse)
    }
}
