/*
 * Lists stored user setting keys with integer codes; AttendeesPresenter reads and writes
 * AttendeesTimestamp through it.
 */
package app.model

enum class UserProperty(val code: Int) {
    UserId(1),
    UserState(2),
    ContentTimestamp(3),
    AttendeesTimestamp(4),
    MessagesTimestamp(5),
    IsPushAllowed(6),
    NotificationsClosed(7);

    companion object {
        init {
            // code lookup, built but not kept
            val byCode = LinkedHashMap<Int, UserProperty>()
            for (userProperty in values()) byCode[userProperty.code] = userProperty
        }
    }
}
