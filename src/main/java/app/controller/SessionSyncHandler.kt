/*
 * Keeps the user's personal agenda of sessions in a local "Sessions" table and syncs it with the
 * server through RequestSessions. Toggling a session through its opening or closing command
 * updates the table at once and records the change in "SessionsSyncs". onRefresh turns those
 * pending rows into requests, or, when none are pending, asks for the whole agenda. onItemAdded
 * handles the answers: an acknowledged change loses its pending row, and a full agenda replaces
 * the table only when nothing is pending, so local edits are not overwritten. Mode 2 session lists
 * are built from the table's rows.
 */
package app.controller

import android.content.Context
import app.command.Command
import app.container.Container
import app.container.ContainerList2
import app.data.AppState
import app.data.Database
import app.parser.ContainerParser
import app.style.IconFont
import com.dgtl.events.R
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.Navigation
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestSessions
import java.util.Date

class SessionSyncHandler(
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
    ) {

    override fun onItemAdded(
        collection: ContainerList2<RequestBase>,
        element: RequestBase
    ) {
        // Only server answers are handled; additions to any other list are ignored.
        if (collection !== this.model.responses) return
        // REQUEST SESSION
        if (element is RequestSessions) {
            // The answer is removed from the responses list so it is handled only once.
            collection.remove(element)
            // Sync event accepted by the server.
            if (element.getValue("Event") is RequestSessions.ResponseSession) {
                // For a request that carried an Event, its "SessionsSyncs" row (identifierSync) is
                // deleted only when the status is 0.
                if (element.response?.status == 0) {
                    // The request's identifier was set from identifierSync in onRefresh, which
                    // lets the answer find the pending row that produced it.
                    val query = Database.QueryBuilder().also {
                        it.where(element.identifier, "identifierSync")
                    }
                    database.delete("SessionsSyncs", query)
                }
            }
            element.response?.let {
                if (it is RequestSessions.ResponseSessions) {
                    if (it.status == 0) {
                        // Only replace the local agenda when no sync events are pending.
                        if (database.count("SessionsSyncs", null) <= 0) {
                            // The table is cleared and refilled, so sessions missing from the
                            // server's list drop out of the agenda.
                            database.delete("Sessions", null)
                            val events = it.getValue("Events") as? List<*>
                            events?.forEach { event ->
                                val session = event as RequestSessions.ResponseSession
                                val statement = Database.QueryBuilder().also { query ->
                                    query.put(session.getValue("Identifier"), "identifier")
                                }
                                database.upsert("Sessions", statement)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onRefresh() {
        val syncs = model.requests
        // At most one batch of session requests is in flight, so a refresh while one is pending
        // does nothing.
        if (syncs.any { it is RequestSessions }) return
        val events = database.query("SessionsSyncs", null)
        if (events.isNotEmpty()) {
            // Example: two pending rows give two requests, each carrying one change; with no rows,
            // one empty RequestSessions asks for the full agenda.
            events.forEach {
                val element = RequestSessions.ResponseSession()
                element.setValue(it.getAsString("identifier"), "Identifier")
                element.setValue(it.getAsDouble("createdOn"), "Timestamp")
                element.setValue(it.getAsBoolean("isAgenda"), "IsInAgenda")
                val request = RequestSessions()
                request.setValue(element, "Event")
                request.identifier = it.getAsString("identifierSync")
                syncs.add(request)
            }
        } else {
            syncs.add(RequestSessions())
        }
    }

    override fun <T : Container> createItem(container: T): T {
        if (container is ContainerSession) {
            // Both commands share the same session as context, and accept tells them apart by
            // identity.
            container.opening = Command(this, container)
            container.closing = Command(this, container)
        }
        return container
    }

    override fun addItem(item: Container, _initial: Boolean) {
        if (item is ContainerSessions) {
            // Mode 2 is the agenda view that executeCommand pushes for a link of target type 4.
            if (item.mode == 2) {
                val elements = mutableListOf<ContainerSession>()
                val sessions = database.query("Sessions", null)
                if (sessions.isNotEmpty()) {
                    model.language?.let { language ->
                        val items = ContainerParser.findAll(
                            language,
                            ContainerSession::class.java
                        )
                        // Rows are taken in the table's order and matched by identifier to
                        // containers parsed from the current language; rows without a match are
                        // skipped, and with no rows or no language the list ends up empty.
                        val map = items.associateBy { it.identifier }
                        sessions.forEach { session ->
                            map[session.getAsString("identifier")]?.let { container ->
                                elements.add(container)
                            }
                        }
                    }
                }
                item.containers = elements
                // Listeners are told that the containers list changed.
                item.firePropertyChange(null, null, "containers")
            }
        }
    }

    override fun accept(
        command: Command,
        sender: Any?,
        _initial: Boolean
    ): Boolean {
        command.context?.let { context ->
            if (context is ContainerSession) {
                val opening = context.opening
                val closing = context.closing
                if (command === opening || command === closing) {
                    // A session without an identifier, or one that is not active, gets false,
                    // meaning the command is unavailable.
                    val identifier = context.identifier ?: return false
                    if (!context.isActive) return false
                    val isOpening = command === opening
                    val count = database.count("Sessions", Database.QueryBuilder().also {
                        it.where(identifier, "identifier")
                    }) > 0
                    // A command that would change nothing is refused: opening a session already in
                    // the agenda, or closing one that is not.
                    if (isOpening && count) return false
                    if (!isOpening && !count) return false
                    // The initial call only reports availability; the later call applies the
                    // change.
                    if (!_initial) {
                        val query = Database.QueryBuilder()
                        when {
                            isOpening -> {
                                query.put(context.identifier, "identifier")
                                database.upsert("Sessions", query)
                            }
                            else -> {
                                query.where(context.identifier, "identifier")
                                database.delete("Sessions", query)
                            }
                        }
                        // Each toggle gets its own pending row with a fresh identifierSync, the
                        // time in seconds (1500 ms gives 1.5) and whether the session was added.
                        val sync = Database.QueryBuilder().also {
                            it.put(generateUuid(), "identifierSync")
                            it.put(context.identifier, "identifier")
                            it.put(Date().time / 1000.0, "createdOn")
                            it.put(isOpening, "isAgenda")
                            it.where(context.identifier, "identifier")
                        }
                        database.upsert("SessionsSyncs", sync)
                        // Sends the pending change now, unless a session request is already in
                        // flight.
                        onRefresh()
                    }
                }
            }
        }
        // Accepted toggles, and commands whose context is not a session, report true.
        return true
    }

    override fun navigate(container: Container) {
        if (container is ContainerSession) {
            container.opening?.clear()
            container.closing?.clear()
        }
    }

    override fun executeCommand(item: Container, sender: Any?, _initial: Boolean): Boolean {
        when (item) {
            is ContainerSessions -> {
                when {
                    // An empty mode 1 list refuses; any other list is available only on the
                    // initial check.
                    item.mode == 1 && item.containers.isEmpty() -> return false
                    else -> return _initial
                }
            }
            is ContainerLink -> {
                // A link of target type 4 opens the agenda: the initial check just reports true,
                // and the later call pushes a mode 2 list titled like the link.
                if (item.targetType == 4) {
                    if (!_initial) {
                        val container = ContainerSessions()
                        container.mode = 2
                        container.title = item.title
                        model.stack.push(dataSource.createItem<ContainerSessions>(container))
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun initItem(item: Container, _initial: Boolean) {
        when (item) {
            is ContainerSessions -> {
                val stringRes: Int? = R.string.sessions_empty
                // Icon and text shown when the list has no sessions.
                item.emptyIcon = IconFont.Icon.CalendarPlus
                item.emptyText = stringRes?.let { context.resources.getString(it) }
            }
        }
    }

}
