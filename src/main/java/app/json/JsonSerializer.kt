package app.json

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Converts messages to JSON and back. A message is a JSON object whose [CLASS_KEY] names its class;
 * objects without it are plain maps. Numbers are read as Double.
 */
class JsonSerializer {

    private val listeners = ArrayList<MessageListener>()

    val formatter = Formatter()

    fun addListener(listener: MessageListener) {
        listeners.add(listener)
    }

    /** The value of the JSON [text]; null when it is not JSON. */
    fun parse(text: String): Any? = try {
        read(JSONTokener(text).nextValue())
    } catch (e: JSONException) {
        null
    }

    private fun read(value: Any?): Any? = when (value) {
        is JSONObject -> {
            val name = if (value.has(CLASS_KEY)) value.getString(CLASS_KEY) else null
            if (name == null) {
                val map = LinkedHashMap<String, Any?>()
                for (key in value.keys()) map[key] = read(value.get(key))
                map
            } else {
                val message = listeners.firstNotNullOfOrNull { it.createItem(name) }
                    ?: Message().apply { setClassName(name) }
                for (key in value.keys()) {
                    if (key != CLASS_KEY) message.setValue(read(value.get(key)), key)
                }
                message
            }
        }
        is JSONArray -> ArrayList<Any?>().apply { for (i in 0 until value.length()) add(read(value.get(i))) }
        is Number -> value.toDouble()
        JSONObject.NULL -> null
        else -> value
    }

    /** Writes the result of [convert] as JSON text. */
    class Formatter {
        fun format(value: Any): String = value.toString()
    }

    companion object {
        const val CLASS_KEY = "ClassName"

        @JvmStatic
        fun convert(message: Message): Any = toJson(message)

        private fun toJson(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is Message -> JSONObject().apply {
                put(CLASS_KEY, value.getClassName())
                for ((key, item) in value.parameters) put(key, toJson(item))
            }
            is Map<*, *> -> JSONObject().apply { for ((key, item) in value) put(key.toString(), toJson(item)) }
            is Iterable<*> -> JSONArray().apply { for (item in value) put(toJson(item)) }
            else -> value
        }
    }
}
