/*
 * Handles the messaging screens. onRefresh queues a fetch, and the answered request returns
 * through the model's responses list, where onItemAdded stores the messages and rebuilds the inbox
 * or chat on top of the stack. addItem turns raw messages into message containers, sharing one
 * user object per id within a build. initItem and releaseItem attach and clear screen commands,
 * which accept carries out. send may upload a photo first; the upload's completion command then
 * calls send again, and the request's answer clears the busy state and triggers a refetch.
 */
package app.controller

import android.content.Context
import app.command.Command
import app.container.Container
import app.container.ContainerList2
import app.container.PendingAction
import app.data.AppState
import app.data.Database
import app.json.Message
import app.model.ProfileFields
import com.alsator.template.valueObjects.ContainerChatUser
import com.alsator.template.valueObjects.ContainerChats
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerMessageEdit
import com.alsator.template.valueObjects.ContainerMessages
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestMessages
import com.dgtl.events.R
import ftcore.valueObjects.FTResponseResource
import java.util.Date

/**
 * Messages: fetches the user's messages with RequestMessages and lists them, newest first, in the
 * inbox (one chat per partner), in a chat and in the feed; writes, sends and deletes messages.
 */
class MessagesPresenter(state: AppState, database: Database, context: Context, dataSource: DataSource)
    : BaseHandler(state, database, context, dataSource) {

    /** The messages of the last successful fetch. */
    var messages: List<Message> = emptyList()

    /**
     * A fetch is a RequestMessages with no message. Pending sends carry a message, so they never
     * block a fetch.
     */
    override fun onRefresh() {
        // one fetch at a time
        if (model.requests.any { it is RequestMessages && it.message == null }) return
        model.requests.add(RequestMessages())
    }

    override fun onItemAdded(collection: ContainerList2<RequestBase>, item: RequestBase) {
        // Only answered message requests are handled here. Each one is removed from the responses
        // list so it is processed once, and that removal notifies the list's listeners.
        if (collection !== model.responses || item !is RequestMessages) return
        collection.remove(item)

        if (item.message != null) {
            // a message was sent or deleted
            model.setPendingAction(null)
            // Any non-zero status counts as a failure, and so does a missing response.
            if (item.response?.status != 0) {
                showDialog(null, R.string.dialog_error_server, null)
                return
            }
            // On success, the edit screen is closed if it is on top, and the list is fetched again
            // so the change appears.
            if (model.stack.peek() is ContainerMessageEdit) model.stack.pop()
            onRefresh()
            return
        }

        val response = item.response as? RequestMessages.ResponseMessages ?: return
        // A failed fetch keeps the previous messages.
        if (response.status != 0) return
        // Elements that are not Message objects are dropped, and a missing list becomes an empty
        // one.
        messages = (response.getValue("Messages") as? List<*>)?.filterIsInstance<Message>() ?: emptyList()
        // Only an inbox or chat on top is rebuilt right away. Passing false gets past the early
        // return in addItem.
        model.stack.peek()?.let { top -> if (top is ContainerInbox || top is ContainerMessages) addItem(top, false) }
    }

    override fun addItem(container: Container, flag: Boolean) {
        // a chat shown as a row (flag set) keeps its messages; shown screens are rebuilt
        if (flag && (container is ContainerInbox || container is ContainerMessages)) return
        // Caches one ContainerInboxUser per id for this build, so each user is loaded once and
        // shared by every message that names it.
        val users = HashMap<Int?, ContainerInboxUser>()
        when (container) {
            is ContainerFeed -> {
                if (container.partner == null) {
                    // the feed is the chat with the feed account
                    val values = database.queryOne("Users", Database.QueryBuilder()
                        .where(ProfileFields.ContainerKind.Feed.code, "roleId")
                        .where(true, "isConfirmed")
                        .select("id"))
                    // If no row matches, partner stays null. The next return then stops the build
                    // and leaves the feed as it was.
                    container.partner = values?.let { user(it.getAsInteger("id"), users) }
                }
                val feedId = container.partner?.id ?: return
                // Feed posts are the messages addressed to the feed account, sorted newest first.
                container.containers = messages.filter { it.getInt("RecipientId") == feedId }
                    .map { createMessage(it, users) }.sortedWith(MessageDateDescComparator())
                container.firePropertyChange(null, null, "containers")
            }
            is ContainerMessages -> {
                val id = container.partner?.id ?: return
                // A chat holds the messages in both directions with its partner.
                container.containers = messages.filter { partnerId(it) == id }
                    .map { createMessage(it, users) }.sortedWith(MessageDateDescComparator())
                container.firePropertyChange(null, null, "containers")
            }
            is ContainerInbox -> {
                // one chat per partner, the chat with the newest message first; feed posts are left out
                val chats = ArrayList<ContainerMessages>()
                for ((id, values) in messages.groupBy { partnerId(it) }) {
                    // A partner is loaded only the first time its id appears in this build.
                    val partner = user(id, users)
                    // Messages with no partner id are skipped, and so are conversations with a
                    // feed-role account.
                    if (id == null || partner.role == ProfileFields.ContainerKind.Feed) continue
                    chats.add(dataSource.createItem(ContainerMessages().also { chat ->
                        chat.partner = partner
                        chat.title = ProfileFields.NameFormatter.formatName(partner)
                        chat.containers = values.map { createMessage(it, users) }.sortedWith(MessageDateDescComparator())
                    }))
                }
                // Each chat's list was sorted newest first, so its first message is its newest,
                // and the chats are ordered by that date. groupBy makes no empty groups, so
                // first() always finds a message.
                container.containers = chats.sortedByDescending { (it.containers.first() as ContainerMessage).sentAt }
                container.firePropertyChange(null, null, "containers")
            }
            is ContainerMessage -> {
                // a message known only by its identifier (e.g. in the likes list) gets its content
                if (container.sentAt == null) {
                    // The message is matched by identifier, and an unmatched one stays empty.
                    // Filling sets sentAt, so the same message is not filled twice.
                    messages.firstOrNull { it.getString("Identifier") == container.identifier }
                        ?.let { fillMessage(container, it, users) }
                }
            }
        }
    }

    override fun initItem(container: Container, flag: Boolean) {
        // a list shown on top fetches the newest messages (rows opened inside a list do not)
        if ((container is ContainerInbox || container is ContainerMessages) && model.stack.peek() === container) {
            refreshIfAuthenticated()
        }
        // Each command is created with this handler and the screen. accept reads the screen back
        // from command.context to tell which command fired.
        when (container) {
            is ContainerInbox -> container.chatCommand = Command(this, container)
            is ContainerMessages -> container.writeCommand = Command(this, container)
            is ContainerMessageEdit -> {
                container.saveCommand = Command(this, container)
                // replaces the generic delete command: deleting is done here
                container.deleteCommand = Command(this, container)
            }
        }
    }

    /**
     * Clears the commands set in initItem. Commands that are still null are passed over.
     */
    override fun releaseItem(container: Container, flag: Boolean) {
        when (container) {
            is ContainerInbox -> container.chatCommand?.clear()
            is ContainerMessages -> container.writeCommand?.clear()
            is ContainerMessageEdit -> {
                container.saveCommand?.clear()
                container.deleteCommand?.clear()
            }
        }
    }

    /**
     * When later is set, the method only answers whether it handles the container and changes
     * nothing. When it is clear, it also pushes the new screen.
     */
    override fun executeCommand(container: Container, argument: Any?, later: Boolean): Boolean {
        when (container) {
            is ContainerLink -> {
                // {feed} and {inbox} links
                val list = when (container.targetType) {
                    // targetType 5 opens a feed and 6 opens an inbox. Any other link type is not
                    // handled here.
                    5 -> ContainerFeed()
                    6 -> ContainerInbox()
                    else -> return false
                }
                if (!later) {
                    list.title = container.title
                    model.stack.push(dataSource.createItem(list))
                }
                return true
            }
            is ContainerMessages -> {
                // chats with the chatbot are opened by its own handler; others are pushed as they are
                if (container.partner?.role == ProfileFields.ContainerKind.Chatbot) return false
                // A chat with anyone else returns the later flag itself: true when asked, false
                // when run, so nothing is pushed from here.
                return later
            }
            is ContainerChatUser -> {
                if (!later) {
                    // the picker is replaced by the chat
                    if (model.stack.peek() is ContainerChats) model.stack.pop()
                    // A fresh cache is used, so the partner is loaded on its own.
                    val partner = user(container.id, HashMap())
                    model.stack.push(dataSource.createItem(ContainerMessages().also { chat ->
                        chat.partner = partner
                        chat.title = ProfileFields.NameFormatter.formatName(partner)
                    }))
                }
                return true
            }
            is ContainerMessage -> {
                // only own messages of the chat on top can be edited
                val chat = model.stack.peek() as? ContainerMessages ?: return false
                // Only a message listed in that chat and sent by the current user qualifies.
                if (!chat.containers.contains(container) || container.sender?.id != model.user.id) return false
                if (!later) {
                    // The edit screen gets a new message holding the identifier, recipient, text
                    // and file. Editing its text therefore leaves the listed message unchanged
                    // until the list is fetched again.
                    val message = ContainerMessage()
                    message.identifier = container.identifier
                    message.recipient = container.recipient
                    message.text = container.text
                    message.file = container.file
                    model.stack.push(dataSource.createItem(ContainerMessageEdit(message)))
                }
                return true
            }
        }
        return false
    }

    /**
     * With forward set, only tells whether the command can run.
     */
    override fun accept(command: Command, data: Any?, forward: Boolean): Boolean {
        // Any command or context not matched below falls through to true.
        when (val target = command.context) {
            is ContainerInbox -> if (command === target.chatCommand) {
                // Starting a new chat requires a verified user. The picker screen takes the
                // inbox's title.
                if (!model.user.isVerified) return false
                if (!forward) {
                    model.stack.push(dataSource.createItem(ContainerChats().also { it.title = target.title }))
                }
            }
            is ContainerMessages -> if (command === target.writeCommand) {
                // Writing requires a partner with an id, and the new message is addressed to that
                // partner.
                if (target.partner?.id == null) return false
                if (!forward) {
                    val message = ContainerMessage()
                    message.recipient = target.partner
                    model.stack.push(dataSource.createItem(ContainerMessageEdit(message)))
                }
            }
            is ContainerMessageEdit -> {
                val message = target.message
                if (command === target.saveCommand) {
                    // an empty message can't be sent
                    if (message.text == null && message.file == null) return false
                    // When forward is clear, the result of send is returned, which is false when a
                    // photo upload could not start.
                    if (!forward) return send(target, false)
                }
                else if (command === target.deleteCommand) {
                    if (!forward) {
                        // a message not sent yet is only discarded
                        if (message.identifier == null) {
                            // The edit screen is popped only if it is still on top.
                            if (model.stack.peek() === target) model.stack.pop()
                        }
                        else {
                            // A message that was already sent is deleted by sending it again with
                            // IsDeleted set.
                            return send(target, true)
                        }
                    }
                }
            }
            is ContainerFile -> if (command === target.previewInfo) {
                // the photo upload is done
                target.previewInfo = null
                // previewInfo is the completion command that send set. It is cleared first, so a
                // later completion does not land here again.
                command.clear()
                val edit = (model.stack.peek() as? ContainerMessageEdit)?.takeIf { it.message.file === target }
                // Sending continues only if the edit screen holding this file is still on top and
                // the upload response carries a Hash. Otherwise the busy state ends with an error.
                if (edit == null || target.response?.getValue("Hash") == null) {
                    model.setPendingAction(null)
                    showDialog(null, R.string.dialog_error_server, null)
                    return false
                }
                // This second call finds file.response set, skips the upload and builds the
                // request.
                return send(edit, false)
            }
        }
        return true
    }

    /**
     * Sends the message of the edit screen (deleted if asked); a picked photo is uploaded first and
     * the upload's completion sends again.
     */
    fun send(edit: ContainerMessageEdit, isDeleted: Boolean): Boolean {
        val message = edit.message
        val file = message.file
        // The busy state is set first. It ends in onItemAdded when the request is answered, or
        // just below if the upload fails to start.
        model.setPendingAction(PendingAction(this))

        // A photo with neither an upload response nor a stored name is new and must be uploaded.
        // This path ends the call, and accept sends again when the upload completes.
        if (!isDeleted && file != null && file.response == null && file.fileName == null) {
            file.thumbnailFile = file.thumbnailFile ?: file.localFile
            file.previewInfo = Command(this, file)
            // The file is initialized before sourceInfo runs and released right after. A null
            // sourceInfo counts as a failed upload.
            dataSource.initItem(file, true)
            val uploaded = file.sourceInfo?.execute(null, false) == true
            dataSource.releaseItem(file, true)
            if (!uploaded) {
                model.setPendingAction(null)
                showDialog(null, R.string.dialog_error_server, null)
            }
            return uploaded
        }

        val value = RequestMessages.ResponseMessage()
        value.setValue(message.identifier, "Identifier")
        value.setValue(message.recipient?.id, "RecipientId")
        value.setValue(message.text, "Text")
        // a photo kept from the stored message is sent by its name ("hash.extension")
        value.setValue(file?.response ?: file?.fileName?.let { name ->
            FTResponseResource().apply {
                // For example, "ab12.jpg" gives Hash "ab12" and Extension "jpg". A name without a
                // dot gets no Extension.
                setValue(name.substringBefore("."), "Hash")
                setValue(name.substringAfter(".", "").ifEmpty { null }, "Extension")
            }
        }, "Photo")
        // IsDeleted is always sent, and it is false for a normal send.
        value.setValue(isDeleted, "IsDeleted")

        val request = RequestMessages()
        request.message = value
        // The answer to this request arrives through onItemAdded.
        model.requests.add(request)
        return true
    }

    /** The other side of a message: the recipient of my own messages, else the sender. */
    fun partnerId(value: Message): Int? =
        if (value.getInt("SenderId") == model.user.id) value.getInt("RecipientId") else value.getInt("SenderId")

    /**
     * Each id is looked up once per cache. A null id is cached and loaded like any other.
     */
    fun user(id: Int?, users: MutableMap<Int?, ContainerInboxUser>): ContainerInboxUser =
        users.getOrPut(id) { ContainerInboxUser().also { it.id = id; loadUser(it) } }

    fun createMessage(value: Message, users: MutableMap<Int?, ContainerInboxUser>): ContainerMessage =
        dataSource.createItem(ContainerMessage().also { fillMessage(it, value, users) })

    fun fillMessage(message: ContainerMessage, value: Message, users: MutableMap<Int?, ContainerInboxUser>) {
        message.identifier = value.getString("Identifier")
        message.text = value.getString("Text")
        // SentOn holds seconds; a missing time sorts last
        message.sentAt = Date(((value.getDouble("SentOn") ?: 0.0) * 1000).toLong())
        // Sender and recipient come from the shared cache, so the same user object is reused
        // across messages.
        message.sender = user(value.getInt("SenderId"), users)
        message.recipient = user(value.getInt("RecipientId"), users)
        // e.g. "4": the user id a contact request message offers
        (value.getObject("Extras") as? Map<*, *>)?.forEach { (key, extra) ->
            if (key != null && extra != null) message.extras[key] = extra
        }
        // A photo becomes a file container with fileState 3. Its name is later reused by send when
        // no upload response exists.
        message.file = (value.getObject("Photo") as? Message)?.let { photo ->
            dataSource.createItem(ContainerFile().apply {
                fileState = 3
                // Hash "ab12" alone gives "ab12", and with Extension "jpg" it gives "ab12.jpg". If
                // both are missing, the name is null.
                fileName = listOfNotNull(photo.getString("Hash"), photo.getString("Extension")).joinToString(".").ifEmpty { null }
                pixelWidth = photo.getInt("PixelWidth")
                pixelHeight = photo.getInt("PixelHeight")
            })
        }
    }
}
