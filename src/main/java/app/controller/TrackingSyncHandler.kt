/*
 * Records user activity as rows in a local "Trackings" table and sends them to the server as
 * RequestTracking batches. The handler registers itself as the NotificationBus listener, so
 * notifications raised when items are attached or the app resumes reach its onNotify, which stores
 * a row and then tries to send. restoreTrackings decides when a batch goes out and keeps at most
 * one batch in flight. onItemAdded deletes each acknowledged row and may start the next batch.
 */
package app.controller

import android.content.Context
import app.container.Container
import app.container.ContainerList2
import app.data.AppState
import app.data.Database
import app.model.NotificationBus
import app.tracking.TrackingAction
import app.util.StringUtils
import com.alsator.template.valueObjects.ContainerMessages
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestTracking

class TrackingSyncHandler(
    appState: AppState,
    database: Database,
    context: Context,
    dataSource: DataSource
) :
    BaseHandler(
        appState,
        database,
        context,
        dataSource
    ), NotificationBus.Listener {

    /**
     * From here on, notifications sent through NotificationBus.listener, including this handler's
     * own, are stored by onNotify.
     */
    init {
        NotificationBus.listener = this
    }

    override fun onItemAdded(
        collection: ContainerList2<RequestBase>,
        element: RequestBase
    ) {
        if (collection !== this.model.responses) return
        // REQUEST TRACKING
        if (element is RequestTracking) {
            // Each request carries its row's identifier, so an acknowledgment deletes just that
            // row; rows whose answer has another status stay stored for a later batch.
            collection.remove(element)
            // Tracking accepted by the server.
            if (element.response?.status == 0) {
                val query = Database.QueryBuilder().also {
                    it.where(element.identifier, "identifier")
                }
                database.delete("Trackings", query)
                // Unless a send was forced meanwhile, the next batch goes out only when at least
                // five rows are stored.
                restoreTrackings(forced)
            }
        }
    }

    /** A send forced while a batch was in flight; it goes out once that batch is acknowledged. */
    private var forced = false

    override fun onRefresh() {
        // A refresh sends whatever is stored, even fewer than five rows.
        restoreTrackings(true)
    }

    // Stored trackings are sent when forced or once at least five have piled up.
    fun restoreTrackings(anyly: Boolean) {
        val syncs = model.requests
        // While a batch is in flight nothing is queued; a forced call is remembered in forced and
        // honoured once the batch is acknowledged.
        if (syncs.any { it is RequestTracking }) { forced = forced || anyly; return }
        forced = false
        val result = database.count("Trackings", null)
        if (result == 0) return
        // Example: with three rows stored, an unforced call returns, while a forced call queues
        // three requests.
        if (!anyly && result < 5) return
        val events = database.query("Trackings", null)
        if (events.isNotEmpty()) {
            events.forEach {
                val element = RequestTracking()
                element.identifier = it.getAsString("identifier")
                element.setValue(it.getAsDouble("createdOn"), "CreatedOn")
                element.setValue(it.getAsInteger("action"), "Action")
                element.setValue(it.getAsString("target"), "TargetIdentifier")
                element.setValue(it.getAsString("data"), "Data")
                syncs.add(element)
            }
        }
    }

    override fun attachItem(item: Container?, _initial: Boolean) {
        // Only the later call with an actual item is tracked.
        if (_initial || item == null) return
        // Priority 3 lets onNotify store this event without forcing a send.
        val event = NotificationBus.NotificationEvent().also {
            it.priority = 3
        }
        // The title is the first candidate that is not blank, trimmed.
        // It stays null when no candidate qualifies.
        event.title = arrayOf(item.identifier, (item as? ContainerMessages)?.partner?.identifier, "???")
            .firstOrNull { key -> !StringUtils.isBlank(key) }
            ?.let { key -> StringUtils.trim(key) }
        // The item's class name becomes the event's data.
        event.text = item.javaClass.simpleName
        NotificationBus.listener?.onNotify(event)
        // PDF items add a second event with priority 6, which does force a send.
        if (item is ContainerPdf) {
            val event2 = NotificationBus.NotificationEvent().also {
                it.priority = 6
            }
            event2.title = arrayOf(item.identifier, "???")
                .firstOrNull { key -> !StringUtils.isBlank(key) }
                ?.let { key -> StringUtils.trim(key) }
            NotificationBus.listener?.onNotify(event2)
        }
    }

    override fun onNotify(event: NotificationBus.NotificationEvent) {
        event?.let {
            // The row gets a fresh identifier, a timestamp in seconds (2500 ms gives 2.5) and the
            // action code TrackingAction maps from the priority.
            val query = Database.QueryBuilder().also {
                it.put(generateUuid(), "identifier")
                it.put(event.timestamp.time / 1000.0, "createdOn")
                it.put(TrackingAction.code(event.priority), "action")
                it.put(event.title, "target")
                it.put(event.text, "data")
            }
            database.upsert("Trackings", query)
        }
        event?.let {
            // Priority 3 events are sent only once five rows are stored; any other priority sends
            // at once.
            restoreTrackings(event.priority != 3)
        }
    }

    override fun onResume() {
        refreshIfAuthenticated()
        // Becoming active is tracked as a priority 4 event, which forces a send.
        val event = NotificationBus.NotificationEvent().also {
            it.priority = 4
            it.text = "applicationDidBecomeActive"
        }
        NotificationBus.listener?.onNotify(event)
    }

}
