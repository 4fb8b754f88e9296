// Stand-in for the events backend: the small JSON reader and writer of the service stand-in.
package service

/**
 * JSON text to and from plain values: objects are LinkedHashMap<String, Any?>, arrays ArrayList<Any?>,
 * numbers Double, plus String, Boolean and null. Writing also takes other Maps, Iterables and Numbers.
 */
object Json {

    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.skipSpace()
        if (reader.pos != text.length) throw IllegalArgumentException("JSON: text after the value at ${reader.pos}")
        return value
    }

    fun write(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> string(out, value)
            is Boolean -> out.append(value)
            is Double, is Float -> {
                val d = (value as Number).toDouble()
                // Whole doubles below 1e15 are written without a fraction, so 3.0 gives 3; NaN and
                // infinities come out as NaN or Infinity, which standard JSON has no form for.
                if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append(d.toLong()) else out.append(d)
            }
            is Number -> out.append(value.toLong())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((key, item) in value) {
                    if (!first) out.append(',')
                    first = false
                    string(out, key.toString())
                    out.append(':')
                    write(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                var first = true
                for (item in value) {
                    if (!first) out.append(',')
                    first = false
                    write(out, item)
                }
                out.append(']')
            }
            else -> string(out, value.toString())
        }
    }

    private fun string(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val s: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        fun fail(what: String): Nothing = throw IllegalArgumentException("JSON: $what at $pos")

        fun value(): Any? {
            skipSpace()
            if (pos >= s.length) fail("value expected")
            return when (s[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    val start = pos
                    while (pos < s.length && s[pos] in "+-0123456789.eE") pos++
                    s.substring(start, pos).toDoubleOrNull() ?: fail("number expected")
                }
            }
        }

        fun obj(): Map<String, Any?> {
            pos++
            val map = LinkedHashMap<String, Any?>()
            skipSpace()
            if (s.getOrNull(pos) == '}') { pos++; return map }
            while (true) {
                skipSpace()
                if (s.getOrNull(pos) != '"') fail("key expected")
                val key = string()
                skipSpace()
                if (s.getOrNull(pos++) != ':') fail("':' expected")
                map[key] = value()
                skipSpace()
                when (s.getOrNull(pos++)) {
                    ',' -> continue
                    '}' -> return map
                    else -> fail("',' or '}' expected")
                }
            }
        }

        fun arr(): List<Any?> {
            pos++
            val list = ArrayList<Any?>()
            skipSpace()
            if (s.getOrNull(pos) == ']') { pos++; return list }
            while (true) {
                list.add(value())
                skipSpace()
                when (s.getOrNull(pos++)) {
                    ',' -> continue
                    ']' -> return list
                    else -> fail("',' or ']' expected")
                }
            }
        }

        fun word(word: String, value: Any?): Any? {
            if (!s.startsWith(word, pos)) fail("'$word' expected")
            pos += word.length
            return value
        }

        fun string(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                if (pos >= s.length) fail("unterminated string")
                val c = s[pos++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        // An unknown escape such as \q keeps its character, and raw control
                        // characters in a string are kept. Standard JSON rejects both.
                        when (val e = s.getOrNull(pos++)) {
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'u' -> {
                                if (pos + 4 > s.length) fail("bad escape")
                                out.append(s.substring(pos, pos + 4).toInt(16).toChar())
                                pos += 4
                            }
                            null -> fail("bad escape")
                            else -> out.append(e)
                        }
                    }
                    else -> out.append(c)
                }
            }
        }
    }
}
