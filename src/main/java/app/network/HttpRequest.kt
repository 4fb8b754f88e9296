package app.network

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * One POST to the service at [baseUrl]: either a form body ([addParameter]) or a multipart body
 * ([open], [addField], [output], [addFile]).
 */
class HttpRequest {

    private val connection = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        connectTimeout = 30000
        readTimeout = 60000
    }

    private var boundary: String? = null
    private var finished = false

    val output = Output()

    /** The request body, opened on first write. */
    inner class Output {
        val stream: OutputStream by lazy { connection.outputStream }

        fun write(text: String) = stream.write(text.toByteArray(Charsets.UTF_8))
    }

    /** Sends [body] as a form-urlencoded body. */
    fun addParameter(body: String) {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        output.write(body)
    }

    /** Starts the next part of a multipart body. */
    fun open() {
        if (boundary == null) {
            boundary = UUID.randomUUID().toString()
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            output.write("--$boundary\r\n")
        } else {
            output.write("\r\n--$boundary\r\n")
        }
    }

    /** Writes the header of the current part. */
    fun addField(name: String, filename: String?) {
        output.write("Content-Disposition: form-data; name=\"$name\"")
        if (filename != null) {
            output.write("; filename=\"$filename\"\r\nContent-Type: application/octet-stream")
        }
        output.write("\r\n\r\n")
    }

    /** Adds [file] as a part named [name]. */
    fun addFile(name: String, file: File) {
        open()
        addField(name, file.name)
        file.inputStream().use { it.copyTo(output.stream) }
    }

    /** Ends the body and returns the HTTP status. */
    fun statusCode(): Int {
        if (!finished) {
            finished = true
            if (boundary != null) output.write("\r\n--$boundary--\r\n")
            output.stream.close()
        }
        return connection.responseCode
    }

    fun stream(): InputStream = connection.inputStream

    fun responseBody(): String? = stream().use { it.readBytes().toString(Charsets.UTF_8) }

    class HttpException(cause: Throwable) : RuntimeException(cause)

    companion object {
        /** The service address; InterfaceHandler sets it from R.string.service_url when still null. */
        var baseUrl: String? = null
    }
}
