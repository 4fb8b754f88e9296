/*
 * Keeps like counts in a local Likes table and queues like toggles made on the device in
 * LikesSyncs until the server confirms them. A refresh queues one request per pending sync row
 * plus a bare request. Their responses delete confirmed sync rows and, once none remain, rebuild
 * Likes from the server totals. The stored counts and liked state feed the likes list and each
 * message, and toggling a like writes both tables, then refreshes.
 */
package app.controller

import android.content.Context
import app.command.Command
import app.container.Container
import app.container.ContainerList2
import app.data.AppState
import app.data.Database
import app.model.ProfileFields
import app.style.IconFont
import com.dgtl.events.R
import com.alsator.template.valueObjects.ContainerLikes
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestLikes
import java.util.Date

class LikesHandler(appState: AppState, database: Database, context: Context, dataSource: DataSource)
    : BaseHandler(appState, database, context, dataSource) {

    override fun onRefresh() {
        // Any queued RequestLikes blocks a new round, so pending sync rows are not queued twice.
        if (model.requests.any { it is RequestLikes })
            return

        for (s in database.query("LikesSyncs", null)) {
            val requestLike = RequestLikes.ResponseLike().apply {
                setValue(s.getAsString("identifier"), "TargetIdentifier")
                setValue(s.getAsDouble("createdOn"), "CreatedOn")
                setValue(s.getAsBoolean("isLiked"), "IsLike")
            }
            RequestLikes().apply {
                setValue(requestLike, "Like")
                identifierSync = s.getAsString("identifierSync")
                model.requests.add(this)
            }
        }

        // Queued last, after one request per pending LikesSyncs row.
        model.requests.add(RequestLikes())
    }

    override fun onItemAdded(collection: ContainerList2<RequestBase>, item: RequestBase) {
        if (collection !== model.responses)
            return

        val likes = item as? RequestLikes ?: return
        // Taking the request out of responses means it is processed here only once.
        collection.remove(likes)
        val like = likes.getValue("Like") as? RequestLikes.ResponseLike
        // A sync row is deleted only when its request carried a Like and the server returned
        // status 0; otherwise it stays for the next refresh.
        if(like != null && likes.response?.status == 0) {
            database.delete("LikesSyncs", Database.QueryBuilder().apply {
                where(likes.identifierSync, "identifierSync")
            })
        }
        val list = likes.response as? RequestLikes.ResponseLikes
        if (list == null || list.status != 0)
            return

        // The rebuild below wipes Likes, which would drop local toggles not yet confirmed by the
        // server.
        if (database.count("LikesSyncs", null) > 0) { // only update once all likes are synced
            return
        }

        // Server totals arrive in LikesGlobal as doubles and are truncated to Int.
        database.delete("Likes", null)
        val likesRemote = LinkedHashMap<String, Int>()
        (list.getValue("LikesGlobal") as? Map<*, *>)?.forEach { r ->
            likesRemote[r.key as String] = (r.value as Double).toInt()
        }

        val likesOwn = LinkedHashMap<String, Double>()
        (list.getValue("Likes") as? List<*>)?.forEach { row ->
            (row as RequestLikes.ResponseLike).apply {
                likesOwn[getString("TargetIdentifier")!!] = getDouble("CreatedOn")!!
            }
        }

        for (like in likesOwn) {
            // Each of the user's own likes adds one to the global count, e.g. a global 4 becomes
            // 5, and an item only the user likes gets 1.
            val count = (likesRemote[like.key] ?: 0) + 1
            likesRemote[like.key] = count
        }

        for (like in likesRemote) {
            database.insert("Likes", Database.QueryBuilder().apply {
                put(like.key, "identifier")
                put(like.value, "count")
                // createdOn stays null for items the user has not liked.
                put(likesOwn[like.key], "createdOn")
            })
        }
    }

    override fun addItem(container: Container, reusable: Boolean) {
        if (container is ContainerLikes) {
            val query = Database.QueryBuilder().apply {
                where("createdOn IS NOT NULL")
                orderBy("createdOn", false)
                groupBy("identifier")
            }
            val messages = ArrayList<ContainerMessage>()
            for (row in database.query("Likes", query)) {
                val message = ContainerMessage()
                messages.add(message)
                message.identifier = row.getAsString("identifier")
                dataSource.createItem(message)
            }
            container.containers = messages

            container.firePropertyChange(null, null, "containers")
            return
        }

        val message = container as? ContainerMessage ?: return
        // These defaults stand when the message has no identifier or no Likes row.
        message.sortOrder = 0
        message.isRead = false
        message.identifier?.let { itemId ->
            val cursor = database.queryOne("Likes", Database.QueryBuilder().apply {
                where(itemId, "identifier")
            })
            cursor?.run {
                // sortOrder carries the like count, and isRead whether the user likes the item.
                message.sortOrder = getAsInteger("count")
                message.isRead = get("createdOn") != null
            }
        }
    }

    override fun initItem(container: Container, reusable: Boolean) {
        (container as? ContainerLikes)?.let { list ->
            list.emptyIcon = IconFont.Icon.Heart
            list.emptyText = context.resources.getString(R.string.likes_empty)
            return
        }

        (container as? ContainerMessage)?.run {
            // The image block becomes the like toggle that accept handles.
            imageBlock = Command(this@LikesHandler, this)
        }
    }

    override fun executeCommand(container: Container, parameter: Any?, restore: Boolean): Boolean {
        val link = container as? ContainerLink ?: return false
        // Only target type 7 is handled here; other links return false.
        if (link.targetType != 7)
            return false

        // With restore set, nothing is pushed, but the link still counts as handled.
        if (!restore) {
            model.stack.push(dataSource.createItem(ContainerLikes().apply {
                title = link.title
            }))
        }
        return true
    }

    override fun releaseItem(container: Container, reusable: Boolean) {
        (container as? ContainerMessage)?.run { imageBlock?.clear() }
    }

    override fun accept(command: Command, parameter: Any?, restore: Boolean): Boolean {
        val message = command.context as? ContainerMessage ?: return true
        // Commands other than this message's image block are accepted without any change.
        if (command !== message.imageBlock)
            return true

        val uid = message.identifier ?: return false
        // Only messages whose recipient has the Feed role can be toggled.
        if (message.recipient?.role != ProfileFields.ContainerKind.Feed)
        {
            return false
        }

        if (!restore) {
            message.isRead = message.isRead.not()
            val cursor = database.queryOne("Likes", Database.QueryBuilder().apply {
                where(uid, "identifier")
            })
            val count = cursor?.getAsInteger("count") ?: 0
            // The stored count moves by one and never goes below zero, e.g. count 3 liked gives 4,
            // and count 0 unliked stays 0.
            message.sortOrder = maxOf(0, (count + if (message.isRead) 1 else -1))
            val now = Date().time / 1000.0

            database.insert("Likes", Database.QueryBuilder().apply {
                put(message.identifier, "identifier")
                put(message.sortOrder, "count")
                // Unliking stores a null createdOn, so the item drops out of the liked list query.
                put(if (message.isRead) now else null, "createdOn")
                where(message.identifier, "identifier")
            })

            // Each toggle gets its own UUID, which onItemAdded uses to delete the row once the
            // server confirms it.
            database.insert("LikesSyncs", Database.QueryBuilder().apply {
                put(generateUuid(), "identifierSync")
                put(message.identifier, "identifier")
                put(message.isRead, "isLiked")
                put(now, "createdOn")
                where(message.identifier, "identifier")
            })

            // If a likes request is already queued, onRefresh returns early and this sync row
            // waits for a later refresh.
            onRefresh()
            // Re-reads the stored count and liked state into the message.
            addItem(message, message !== model.stack.peek())
        }

        return true
    }
}
