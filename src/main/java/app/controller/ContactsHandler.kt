/*
 * Keeps a local contacts list in step with a server and queues contact requests for other users.
 * Requests are written to the ContactsRequests table with isSent false, and onRefresh packs the
 * unsent rows into a RequestContacts placed on conversation.requests. When that request comes back
 * on conversation.responses, onItemAdded marks the rows as sent, replaces the Contacts table with
 * the returned user ids, drops fulfilled request rows and rebuilds a visible contacts screen.
 * initItem attaches commands to message and user containers, accept checks and performs them, and
 * executeCommand opens the contacts screen from a link.
 */
package app.controller

import android.content.ContentValues
import android.content.Context
import app.command.Command
import app.data.AppState
import app.data.Database
import app.container.Container
import app.container.ContainerList2
import app.style.IconFont
import com.dgtl.events.R
import com.alsator.template.valueObjects.ContainerAttendee
import com.alsator.template.valueObjects.ContainerContacts
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestContacts
import java.util.Date

class ContactsHandler(private val conversation: AppState, database: Database, context: Context, dataSource: DataSource)
: BaseHandler(conversation, database, context, dataSource) {

    override fun onRefresh() {
        // Only one RequestContacts may wait in the request queue; a new one is not built while one
        // is there.
        val pending = conversation.requests.firstOrNull{ it is RequestContacts }

        if(pending != null) {
            // request is already pending
        }
        else {
            val request = RequestContacts()

            val query = Database.QueryBuilder()

            query.where(false, "isSent")

            // Selects the rows not yet marked as sent; a row keeps this state until a status-0
            // response names its user id.
            val unsent = database.query("ContactsRequests", query) as ArrayList<ContentValues>

            // With no unsent rows the request is still queued, just without a Contacts value.
            if(unsent.isNotEmpty()) {
                val contacts = ArrayList<RequestContacts.ResponseContact>()

                for(values in unsent) {
                    val contact = RequestContacts.ResponseContact()

                    contacts.add(contact)

                    // createdOn holds seconds as a Double, as written in accept (milliseconds
                    // divided by 1000.0, so 1500 ms becomes 1.5).
                    contact.setValue(values.getAsDouble("createdOn"), "CreatedOn")
                    contact.setValue(values.getAsInteger("userId"), "UserId")
                }

                request.setValue(contacts, "Contacts")
            }

            conversation.requests.add(request)
        }
    }

    override fun onItemAdded(collection: ContainerList2<RequestBase>, element: RequestBase) {
        // The same callback fires for other lists; the identity check limits handling to the
        // responses list.
        if(collection !== conversation.responses) {
            return
        }
        if(element is RequestContacts) {
            // The response is taken out of the list here so it is handled only once.
            collection.remove(element)
            // Only status 0 is acted on; for any other status, or a missing response, the rows
            // keep isSent false and are sent again on the next refresh.
            when(element.response?.status) {
                0 -> {
                    for(item in element.getValue("Contacts") as? List<*>
                        ?: emptyList<Any?>())
                    {
                        val contact = (item as RequestContacts.ResponseContact)

                        val requestQuery = Database.QueryBuilder()

                        requestQuery.where(contact.getInt("UserId"), "userId")

                        val stored = database.queryOne("ContactsRequests", requestQuery)

                        // A row deleted in the meantime yields null and is skipped.
                        if(stored != null) {
                            val updateQuery = Database.QueryBuilder()

                            // Copies the stored row so the write keeps its other columns and
                            // changes only isSent.
                            updateQuery.putAll(stored)
                            updateQuery.put(true, "isSent")
                            updateQuery.where(contact.getInt("UserId"), "userId")

                            database.write("ContactsRequests", updateQuery)
                        }
                    }

                    when(val response = element.response) {
                        is RequestContacts.ResponseContacts -> {
                            // The server's list replaces the local one: the table is emptied
                            // first, so a contact missing from the response disappears locally.
                            database.delete("Contacts", null)

                            val userIds = response.getValue("Contacts") as? List<*> ?: emptyList<Any?>()

                            for(value in userIds) {
                                // Ids arrive as Double and are truncated, so 42.0 becomes 42.
                                val userId: Int = (value as Double).toInt()

                                val contactQuery = Database.QueryBuilder()

                                contactQuery.put(userId, "userId")

                                database.write("Contacts", contactQuery)

                                val requestQuery = Database.QueryBuilder()

                                requestQuery.where(userId, "userId")

                                // A user who is now a contact no longer needs a pending request
                                // row.
                                database.delete("ContactsRequests", requestQuery)
                            }

                            // rebuild
                            val top = conversation.stack.peek()

                            if(top is ContainerContacts) {
                                // Calls this handler's own addItem, not the data source's, so only
                                // the contacts list is refilled.
                                addItem(top, false)
                            }

                            val unsentQuery = Database.QueryBuilder()

                            unsentQuery.where(false, "isSent")

                            // Rows added while the request was in flight are still unsent; this
                            // sends them at once instead of waiting for the next refresh.
                            if(database.count("ContactsRequests", unsentQuery) > 0) {
                                onRefresh()
                            }
                        }
                        null -> return
                    }
                }
            }
        }
    }

    /**
     * Builds the contacts screen from the Contacts table and replaces its children on each call.
     */
    override fun addItem(container: Container, flag: Boolean) {
        if(container is ContainerContacts) {
            val attendees = ArrayList<Container>()

            for(values in database.query("Contacts", null) as ArrayList<ContentValues>) {
                val userId = values.getAsInteger("userId")

                // only confirmed users are listed

                val query = Database.QueryBuilder()

                // Both conditions must match, so contacts whose user is unknown or unconfirmed are
                // left out.
                query.where(userId, "id")
                query.where(true, "isConfirmed")

                if(database.count("Users", query) != 0) {
                    val attendee = ContainerAttendee()

                    attendees.add(attendee)

                    attendee.id = userId

                    // Goes through the data source so every handler can fill the attendee from its
                    // id.
                    dataSource.createItem(attendee)
                }
            }
            container.containers = attendees
            // Notifies listeners of the "containers" property; with no confirmed contacts the list
            // is empty and the screen shows the empty icon and text set in initItem.
            container.firePropertyChange(null, null, "containers")
        }
    }

    /**
     * With flag true only the checks run, and the result tells whether the command is available;
     * with flag false the request is also written and sent.
     */
    override fun accept(command: Command, data: Any?, flag: Boolean): Boolean {
        val target = command.context

        if(target is ContainerMessage) {
            if(command === target.videoBlock) {
                // The user id comes from the message extras as a String; without it the command is
                // unavailable.
                val userId = target.extras["4"] as String? ?: return false

                // verify request

                val contactQuery = Database.QueryBuilder()

                contactQuery.where(userId, "userId")

                // No request is offered to a user who is already a contact or already has a queued
                // request.
                if(database.count("Contacts", contactQuery) > 0) {
                    return false
                }

                val requestQuery = Database.QueryBuilder()

                requestQuery.where(userId, "userId")

                if(database.count("ContactsRequests", requestQuery) > 0) {
                    return false
                }

                if (!flag) {
                    // queue friend request

                    val insertQuery = Database.QueryBuilder()

                    insertQuery.put(userId, "userId")
                    // Seconds since the epoch as a Double, read back in onRefresh as createdOn.
                    insertQuery.put(Date().time/1000.0, "createdOn")
                    insertQuery.put(false, "isSent")

                    database.write("ContactsRequests", insertQuery)

                    onRefresh()
                }
            }
            else if(command === target.fileBlock) {
                return openUrl(target.extras["5"] as String?, flag)
            }
        }
        else if(target is ContainerUser) {
            if(command === target.banner) {
                // The request is refused for one's own profile, when the current user is
                // unconfirmed, or when the target user is unconfirmed.
                if (target.id == conversation.user.id) {
                    return false
                }

                if(!conversation.user.isConfirmed) {
                    return false
                }

                if(!target.isConfirmed) {
                    return false
                }

                // verify request

                val contactQuery = Database.QueryBuilder()

                contactQuery.where(target.id, "userId")

                if(database.count("Contacts", contactQuery) > 0) {
                    return false
                }

                val requestQuery = Database.QueryBuilder()

                requestQuery.where(target.id, "userId")

                if(database.count("ContactsRequests", requestQuery) > 0) {
                    return false
                }

                if (!flag) {
                    // queue friend request

                    val insertQuery = Database.QueryBuilder()

                    insertQuery.put(target.id, "userId")
                    insertQuery.put(Date().time/1000.0, "createdOn")
                    insertQuery.put(false, "isSent")

                    database.write("ContactsRequests", insertQuery)

                    // Only this path shows a confirmation dialog; the message path queues the
                    // request without one.
                    showDialog(R.string.user_contact_request_dialog_title, R.string.user_contact_request_dialog_text, null)

                    // Sends at once unless a RequestContacts is already queued.
                    onRefresh()
                }
            }
        }
        return true
    }

    /**
     * Clears the commands created in initItem; banner is cleared only when flag is false, the same
     * condition under which initItem creates it.
     */
    override fun releaseItem(container: Container, flag: Boolean) {
        if(container is ContainerMessage) {
            container.videoBlock?.clear()
            container.fileBlock?.clear()
        }
        else if(container is ContainerUser) {
            if(!flag) {
                container.banner?.clear()
            }
        }
    }

    /**
     * Link type 10 opens the contacts screen; returning true claims the link, so AppController2
     * stops asking the other handlers.
     */
    override fun executeCommand(container: Container, data: Any?, flag: Boolean): Boolean {
        if(container is ContainerLink) {
            when(container.targetType) {
                10 -> {
                    // With flag true the link is only reported as handled and nothing is pushed.
                    if (!flag) {
                        // Built through the data source so every handler sees the new screen
                        // before it is pushed; the screen takes the link's title.
                        conversation.stack.push(dataSource.createItem(ContainerContacts().apply {
                            title = container.title
                         }))
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Sets up what addItem and accept rely on: empty-state text for contacts, plus new Command
     * objects targeting this handler on messages and, when flag is false, on users.
     */
    override fun initItem(container: Container, flag: Boolean) {
        if(container is ContainerContacts) {
            container.emptyIcon = IconFont.Icon.UserPlus
            container.emptyText = context.resources.getString(R.string.contacts_empty)
        }
        else if(container is ContainerMessage) {
            container.videoBlock = Command(this, container)
            container.fileBlock = Command(this, container)
        }
        else if(container is ContainerUser) {
            if(!flag) {
                container.banner = Command(this, container)
            }
        }
    }
}
