package app.json

/** A JSON-able object: a class name plus an ordered map of values. */
open class Message {

    private var className: String = javaClass.simpleName

    /** The values in insertion order; a null value removes its key. */
    val parameters: LinkedHashMap<String, Any?> = LinkedHashMap()

    fun getClassName(): String = className

    fun setClassName(name: String) {
        className = name
    }

    fun getValue(key: String): Any? = parameters[key]

    fun setValue(value: Any?, key: String) {
        if (value == null) parameters.remove(key) else parameters[key] = value
    }

    fun getString(key: String): String? = getValue(key) as? String

    fun getInt(key: String): Int? = (getValue(key) as? Number)?.toInt()

    fun getDouble(key: String): Double? = (getValue(key) as? Number)?.toDouble()

    fun getBoolean(key: String): Boolean = getValue(key) == true

    fun getObject(key: String): Any? = getValue(key)
}
