package app.json

/** Creates the message object for a class name read from JSON; null when the name is not known. */
interface MessageListener {
    fun createItem(type: String?): Message?
}
