/*
 * Keeps a local Users table in step with a repeating attendees request, and builds attendee and
 * chat-user lists from that table. onRefresh queues one RequestAttendees carrying the stored
 * timestamp. onItemAdded takes its answer out of model.responses, deletes or saves each user,
 * stores the new timestamp, rebuilds the top ContainerAttendees and schedules onRefresh again five
 * minutes later on the main looper. addItem filters and sorts Users rows into containers.
 * initItem, accept and releaseItem tie a Command to each ContainerMessage so that a non-forward
 * execution opens the sender's profile.
 */
package app.controller

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.command.Command
import app.container.Container
import app.container.ContainerList2
import app.data.AppState
import app.data.Database
import app.model.UserProperty
import app.util.StringUtils
import com.alsator.template.valueObjects.ContainerAttendee
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerChatUser
import com.alsator.template.valueObjects.ContainerChats
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestAttendees
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestUser
import java.util.ArrayList
import java.util.LinkedHashSet

/**
 * responsible for the attendees presentation
 */
class AttendeesPresenter(
    state: AppState,
    database: Database,
    context: Context,
    dataSource: DataSource
) : BaseHandler(state, database, context, dataSource) {
    /**
     * Holds the pending rerun; it stays null until the first attendees response is handled, and
     * onRefresh removes its queued callbacks before deciding whether to send again.
     */
    var handler: Handler? = null
    override fun onRefresh() {
        handler?.removeCallbacksAndMessages(null)
        // An unverified user gets no request, and because the pending rerun was just removed,
        // polling stops until onRefresh is called from elsewhere.
        if (!model.user.isVerified) return

        // request only once
        if (model.requests.any { it is RequestAttendees }) {
            // Returning here schedules nothing; the next rerun is posted only when the pending
            // request's response arrives.
            return
        }

        // run request
        val request = RequestAttendees()
        // provide the timestamp
        val timestamp = readSetting(this, UserProperty.AttendeesTimestamp)
        // The timestamp setting is a string parsed to a double; when none is stored yet, the field
        // is left unset on the request.
        if (timestamp != null) request.setValue(
            timestamp.toDouble(),
            "Timestamp"
        )
        // onItemAdded picks the answered request up from model.responses.
        model.requests.add(request)
    }

    /**
     * Runs for items added to any watched list; only RequestAttendees entries in model.responses
     * are handled, and each is removed from that list before its response is read.
     */
    override fun onItemAdded(collection: ContainerList2<RequestBase>, item: RequestBase) {
        // only this collection is handled here
        if (collection !== model.responses) return

        // handle the request
        if (item is RequestAttendees) {
            // remove the request
            collection.remove(item)

            // check the response
            val response = item.response as? RequestAttendees.ResponseAttendees

            // store attendees timestamp
            response?.getDouble("Timestamp")?.let {
                writeSetting(UserProperty.AttendeesTimestamp, it.toString())
            }

            // store each attendee
            val users: List<RequestUser.ResponseUser>? =
                response?.getValue("Users") as? List<RequestUser.ResponseUser>
            // A missing or empty user list skips both the store loop and the list rebuild, but the
            // rerun below is still scheduled.
            if (users?.isEmpty() == false) {
                for (responseUser in users) {
                    // remove the user itself
                    if (responseUser.getInt("Id") == model.user.id) continue

                    // remove outdated user data
                    if (responseUser.getBoolean("IsDeleted")) {
                        // A deleted user's metadata and question relations are removed before the
                        // Users row itself, all matched on the same id.
                        this.database.delete(
                            "UsersMetadatasRelations",
                            Database.QueryBuilder()
                                .apply { where(responseUser.getInt("Id"), "userId") })
                        this.database.delete(
                            "UsersQuestionsRelations",
                            Database.QueryBuilder()
                                .apply { where(responseUser.getInt("Id"), "userId") })
                        this.database.delete(
                            "Users",
                            Database.QueryBuilder().apply { where(responseUser.getInt("Id"), "id") })
                        continue
                    }

                    // store the user
                    val user = ContainerUser()
                    user.update(responseUser)
                    // Each remaining user is copied into a fresh ContainerUser and handed to
                    // saveUser one at a time.
                    saveUser(user)
                }

                // update the top collection (might be filtered)
                val container = model.stack.peek()
                val attendeesTop = if (container is ContainerAttendees) container else null
                // Only an attendees list on top of the stack is rebuilt; update is passed as false
                // because addItem returns early on true.
                if (attendeesTop != null) addItem(attendeesTop, false)
            }

            // schedule next run in five minutes
            handler = Handler(Looper.getMainLooper())
            // The rerun goes through onRefresh, so it is skipped when the user is no longer
            // verified or a request is still pending; each response replaces the handler reference
            // with a new Handler.
            handler!!.postDelayed({ onRefresh() }, 300000L)
        }
    }

    /**
     * right after loading the container
     */
    override fun addItem(item: Container, update: Boolean) {
        // check if the top item needs to be updated
        if (item is ContainerAttendees) {
            // wait for the update? (usually not)
            if (update) return

            // Ids left out of the list; only chat lists put anything here, namely the current
            // user.
            val blackList = LinkedHashSet<Int>()

            // allow these items only
            var whiteList: LinkedHashSet<Int>? = null
            if (item is ContainerChats) {
                // don't show current user
                blackList.add(model.user.id!!)

                // Chat lists admit only users whose metadata 13 has the value "1"; 13 is
                // ProfileField.IsMessagesEnabled's code.
                whiteList = LinkedHashSet()
                val query = Database.QueryBuilder()
                query.where(13, "metadataId")
                query.where("1", "value")
                query.select("userId")
                for (values in this.database.query("UsersMetadatasRelations", query)) {
                    whiteList.add(values.getAsInteger("userId"))
                }
            }

            // prepare the query
            val query = Database.QueryBuilder()
            // Only confirmed users with roleId 0 are listed.
            query.where(true, "isConfirmed")
            query.where(0, "roleId")
            // Only id and both names are read. The sort below uses the last name for every
            // sortMode except 1, ignoring case, and initItem starts lists at 2, so they open in
            // last-name order.
            query.select(
                "id",
                "nameFirst",
                "nameLast"
            )

            // set the sorting (1 sorts by first name)
            query.orderBy(
                StringBuilder().append(
                    if (item.sortMode == 1) "nameFirst"
                    else "nameLast"
                ).append(" COLLATE NOCASE").toString(), true
            )

            // add the string filter
            var filter = if (!StringUtils.isBlank(item.searchText)) StringUtils.trim(item.searchText) else null
            // Blank search text means no filter. Otherwise the trimmed text is lowercased and each
            // quote doubled, e.g. O'Neil becomes o''neil, and a row matches when the text occurs
            // anywhere in either lowercased name.
            if (filter != null) {
                // quotes are doubled to keep the text inside the SQL literal
                filter = filter.lowercase().replace("'", "''")
                query.where(
                    java.lang.StringBuilder().append("instr(lower(").append(
                        "nameLast"
                    ).append("), '").append(filter).append(
                        "') > 0 OR instr(lower("
                    ).append("nameFirst").append("), '").append(filter)
                        .append("') > 0").toString()
                )
            }

            // run query and load users from database
            val attendees = ArrayList<Container>()
            for (values in this.database.query("Users", query)) {
                // check white list
                val userId = values.getAsInteger("id")
                // Filtering happens on the fetched rows: blacklisted ids are dropped, and when a
                // whitelist exists, any id outside it is dropped as well.
                if (blackList?.contains(userId) == true || whiteList != null && !whiteList.contains(
                        userId
                    )
                ) continue

                // create container
                val user = if (item is ContainerChats) ContainerChatUser() else ContainerAttendee()

                // assign data
                user.id = userId
                // Names go in as metadata 1 and 2, the first-name and last-name codes that
                // NameFormatter reads back.
                user.putMetadata(
                    1,
                    values["nameFirst"] as? String
                )
                user.putMetadata(
                    2,
                    values["nameLast"] as? String
                )

                // Each user is wrapped by dataSource.createItem, so the list holds whatever
                // container type the data source builds.
                attendees.add(dataSource.createItem(user))
            }

            // publish the result
            item.containers = attendees
            // The list is replaced first and the change fired afterwards, so observers reading
            // "containers" see the new list; both the old and new values passed are null.
            item.firePropertyChange(null, null, "containers")
            return
        }

        // in all other cases, load the user
        if (item is ContainerSpeaker) loadUser(item as ContainerSpeaker) else if (item is ContainerAttendee) loadUser(
            item as ContainerAttendee
        )
    }

    /**
     * Clearing the message's command drops its filter and context, so it no longer refers to this
     * presenter or the message and any later execute returns false.
     */
    override fun releaseItem(item: Container, update: Boolean) {
        if (item is ContainerMessage) {
            val command = item.textBlock
            command?.clear()
        }
    }

    /**
     * Attendee lists, speakers and items whose class is exactly ContainerAttendee (subclasses fail
     * the class comparison) report handled only when forward is true; every other item returns
     * false.
     */
    override fun executeCommand(item: Container, data: Any?, forward: Boolean): Boolean {
        if (item is ContainerAttendees) {
            // catch the update
            return forward
        } else if (item::class == ContainerAttendee::class || item is ContainerSpeaker) {
            return forward
        }
        return false
    }

    /**
     * New attendee lists start at sortMode 2. Each message gets a Command whose filter is this
     * presenter and whose context is the message, and accept depends on that pairing.
     */
    override fun initItem(item: Container, update: Boolean) {
        if (item is ContainerAttendees) item.sortMode = 2
        else if (item is ContainerMessage) item.textBlock = Command(this, item)
    }

    /**
     * Returns false only for a message's own textBlock whose sender has no id; every other command
     * is accepted, including ones not tied to a message.
     */
    override fun accept(command: Command, data: Any?, forward: Boolean): Boolean {
        (command.context as? ContainerMessage)?.also { message ->
            if (command == message.textBlock) {
                // the sender's reference is required
                if (message.sender?.id == null) return false
                // Only a non-forward execution navigates; a forward one is accepted without any
                // effect.
                if (!forward) {
                    val attendee = ContainerAttendee()
                    attendee.id = message.sender?.id
                    if (loadUser(attendee)) {
                        // Nothing is pushed when loadUser reports failure, yet the command still
                        // counts as accepted.
                        model.stack.push(dataSource.createItem(attendee))
                    }
                }
            }
        }
        return true
    }
}
