/*
 * Holds a single global listener slot and the event passed to it, stamped at creation, with
 * optional title and text and priority 1 by default.
 */
package app.model

import java.util.Date

object NotificationBus {
    fun interface Listener {
        fun onNotify(event: NotificationEvent)
    }

    class NotificationEvent {
        var timestamp = Date()
        var title: String? = null
        var text: String? = null
        var priority = 1
    }

    var listener: Listener? = null
}
