package app.net

import app.network.HttpRequest
import java.io.Closeable
import java.io.OutputStream

/** Copies the response body of [request] into [output], then closes [closeable]. */
class HttpTask(private val request: HttpRequest, private val closeable: Closeable, private val output: OutputStream) {

    fun call() {
        closeable.use { request.stream().use { it.copyTo(output) } }
    }
}
