// Stand-in for the events backend: splits the multipart/form-data body of an upload for the service stand-in.
package service

/** The parts of a multipart/form-data body. */
object Multipart {

    class Part(val name: String?, val filename: String?, val body: ByteArray)

    fun parts(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "--$boundary".toByteArray()
        val parts = ArrayList<Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            var from = start + delimiter.size
            // "--" after the delimiter closes the body
            if (from + 1 < body.size && body[from] == '-'.code.toByte() && body[from + 1] == '-'.code.toByte()) break
            from += 2
            val next = indexOf(body, delimiter, from)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), from)
            if (headerEnd in 0 until next) {
                val headers = String(body, from, headerEnd - from, Charsets.UTF_8)
                val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
                // the part's content ends with the CRLF before the next delimiter
                parts.add(Part(value(disposition, "name"), value(disposition, "filename"),
                    body.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, next - 2))))
            }
            start = next
        }
        return parts
    }

    private fun value(header: String, key: String): String? =
        Regex("""(?:^|;)\s*$key="([^"]*)"""").find(header)?.groupValues?.get(1)

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
