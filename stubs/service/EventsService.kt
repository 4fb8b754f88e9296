// Stand-in for the events backend (the real service cannot be had here): a small HTTP service on the JDK's
// HttpServer that answers the app's requests from a data folder (users, projects, content) and keeps what
// users send (agenda picks, likes, contacts, messages, chatbot answers, trackings, uploads, push tokens) in memory.
package service

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/**
 * The service: POST /Interface with a form field "Request" (JSON; multipart with a file part for uploads).
 * A JSON object's "ClassName" names its class; answers carry "Status" (0 ok, 1 refused, 2 not logged in).
 */
class EventsService {

    private var server: HttpServer? = null
    lateinit var data: ServiceData

    /** The bound port (after [start]). */
    val port: Int get() = server!!.address.port

    /** The address the app posts to (its service_url). */
    val url: String get() = "http://127.0.0.1:$port/Interface"

    /** Agenda picks by [projectId, userId]: session identifier to pick. */
    val agendas = HashMap<List<Int>, LinkedHashMap<String, AgendaPick>>()

    /** Likes by project: target identifier to (user id to createdOn). */
    val likes = HashMap<Int, LinkedHashMap<String, LinkedHashMap<Int, Double>>>()

    /** Contacts as [projectId, userId, contactId], kept in both directions. */
    val contacts = LinkedHashSet<List<Int>>()

    /** Open contact requests as [projectId, fromId, toId]. */
    val contactRequests = LinkedHashSet<List<Int>>()

    /** Messages in wire form, each with its "ProjectId". */
    val messages = ArrayList<MutableMap<String, Any?>>()

    /** Chatbot sessions by identifier, in wire form plus "UserId" and "ProjectId". */
    val chatbotSessions = LinkedHashMap<String, MutableMap<String, Any?>>()

    /** Chatbot answers by session identifier. */
    val chatbotAnswers = LinkedHashMap<String, MutableList<Map<String, Any?>>>()

    /** Received trackings (RequestAction), each with UserId, ProjectId and DeviceIdentifier. */
    val trackings = ArrayList<Map<String, Any?>>()

    /** Mail addresses a password reset was sent to. */
    val passwordResets = ArrayList<String>()

    /** Uploaded files by "hash.extension". */
    val uploads = LinkedHashMap<String, Resource>()

    /** Every request as received (the parsed JSON, a RequestList whole), oldest first. */
    val received = java.util.concurrent.CopyOnWriteArrayList<Map<*, *>>()

    /** Push tokens to their user id. */
    val pushTokens = LinkedHashMap<String, Int>()

    /** Push messages ("title", "text", ...) not yet taken, by token. */
    private val pendingPushes = HashMap<String, MutableList<Map<String, String>>>()

    /** Push messages for [pushListener], handed over once the lock is left. */
    private val outgoing = ArrayList<Pair<String, Map<String, String>>>()

    /** Called for each push message as it is sent (e.g. to hand it to the app's FirebaseMessaging stand-in). */
    @Volatile
    var pushListener: ((token: String, message: Map<String, String>) -> Unit)? = null

    class AgendaPick(var isInAgenda: Boolean, var changedOn: Double)

    /** Reads [dataDir] and listens on 127.0.0.1:[port] (0 = any free port); returns the bound port. */
    fun start(port: Int = 0, dataDir: File = File("stubs/service/sample")): Int {
        data = ServiceData(dataDir)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
        this.server = server
        return this.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Sends a push message to every token of [userId]; returns how many tokens got it. */
    fun push(userId: Int, title: String, text: String, extra: Map<String, String> = emptyMap()): Int {
        val count = synchronized(this) { queuePush(userId, linkedMapOf("title" to title, "text" to text) + extra) }
        flushPushes()
        return count
    }

    private fun queuePush(userId: Int, message: Map<String, String>): Int {
        val tokens = pushTokens.filterValues { it == userId }.keys
        for (token in tokens) {
            pendingPushes.getOrPut(token) { ArrayList() }.add(message)
            outgoing.add(token to message)
        }
        return tokens.size
    }

    private fun flushPushes() {
        val sent = synchronized(this) { ArrayList(outgoing).also { outgoing.clear() } }
        for ((token, message) in sent) pushListener?.invoke(token, message)
    }

    /** The push messages sent to [token] since the last call. */
    @Synchronized
    fun takePushes(token: String): List<Map<String, String>> = pendingPushes.remove(token) ?: emptyList()

    private fun serve(exchange: HttpExchange) {
        try {
            if (exchange.requestURI.path != "/Interface") return reply(exchange, 404, "text/plain", "Not found".toByteArray())
            if (exchange.requestMethod != "POST") return reply(exchange, 405, "text/plain", "POST only".toByteArray())
            val body = exchange.requestBody.readBytes()
            val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
            var text: String? = null
            var upload: Pair<String, ByteArray>? = null
            if (type.startsWith("multipart/form-data")) {
                for (part in Multipart.parts(body, type.substringAfter("boundary=").trim('"'))) {
                    if (part.filename != null) upload = part.filename to part.body
                    else if (part.name == "Request") text = String(part.body, Charsets.UTF_8)
                }
            } else {
                text = String(body, Charsets.UTF_8).split('&').firstOrNull { it.startsWith("Request=") }
                    ?.let { URLDecoder.decode(it.substring(8), "UTF-8") }
            }
            val request = text?.let { Json.parse(it) } as? Map<*, *>
                ?: return reply(exchange, 400, "text/plain", "No Request".toByteArray())
            received.add(request)
            val answer = synchronized(this) { answer(request, null, upload) }
            flushPushes()
            when (answer) {
                is ByteArray -> reply(exchange, 200, "application/octet-stream", answer)
                is Int -> reply(exchange, answer, "text/plain", "Not available".toByteArray())
                else -> reply(exchange, 200, "application/json; charset=utf-8", Json.write(answer).toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** What a request gets: a message map, file bytes, or an HTTP error code. */
    private fun answer(req: Map<*, *>, outer: Map<*, *>?, upload: Pair<String, ByteArray>?): Any {
        val userId = ServiceData.int(req["UserId"]) ?: ServiceData.int(outer?.get("UserId"))
        val projectId = ServiceData.int(req["ProjectId"]) ?: ServiceData.int(outer?.get("ProjectId"))
        val call = Call(req, data.users[userId], data.projects[projectId], (req["DeviceIdentifier"] ?: outer?.get("DeviceIdentifier")) as? String)
        if (projectId != null && call.project == null) return message("FTResponse", "Status" to 2, "Error" to "Unknown project")
        return when (val name = req["ClassName"]) {
            "RequestList" -> message("ResponseList", "Responses" to ServiceData.list(req["Requests"]).map {
                (it as? Map<*, *>)?.let { item -> answer(item, req, null) as? Map<*, *> } ?: error("Not a list entry")
            })
            "RequestLogin" -> login(call)
            "RequestPassword" -> password(call)
            "RequestResource" -> (req["HashWithExtension"] as? String)?.let { resource(it)?.bytes } ?: 404
            "RequestResourceUpload" -> upload?.let { (fileName, bytes) ->
                val resource = Resource.of(bytes, fileName, call.user?.id, now())
                uploads[resource.name] = resource
                resource.toMessage().apply { put("Status", 0) }
            } ?: error("No file")
            else -> {
                val user = call.user ?: return message("FTResponse", "Status" to 2, "Error" to "Not logged in")
                if (call.project != null && call.project.id !in user.projects) return message("FTResponse", "Status" to 2, "Error" to "Not in this project")
                val project = call.project ?: user.projects.firstNotNullOfOrNull { data.projects[it] }
                    ?: return message("FTResponse", "Status" to 2, "Error" to "No project")
                when (name) {
                    "RequestUser" -> userMessage(user, project, true).apply { put("Status", 0) }
                    "RequestUserUpdate" -> updateUser(user, project, req["User"] as? Map<*, *> ?: return error("No User"))
                    "RequestProjectPackage" -> if (req["IsFileRequest"] == true) {
                        if (req["Timestamp"] == project.timestamp) project.zip() else 404
                    } else message("ResponseProjectPackage", "Timestamp" to project.timestamp)
                    "RequestUsers" -> usersOf(user, project, (req["Timestamp"] as? Number)?.toDouble())
                    "RequestEvents" -> eventsOf(user, project)
                    "RequestEvent" -> event(user, project, req["Event"] as? Map<*, *> ?: return error("No Event"))
                    "RequestLikes" -> likesOf(user, project)
                    "RequestLike" -> like(user, project, req["Like"] as? Map<*, *> ?: return error("No Like"))
                    "RequestPictures" -> message("ResponsePictures", "Pictures" to
                        ((File(project.dir, "pictures").listFiles()?.sortedBy { it.name }?.map { Resource.of(it) } ?: emptyList()) +
                            uploads.values.filter { it.ownerId == user.id && it.name != user.photo }).map { it.toMessage() })
                    "RequestContacts" -> contactsOf(user, project)
                    "RequestContact" -> addContacts(user, project, ServiceData.list(req["Contacts"]))
                    "RequestMessages" -> messagesOf(user, project, (req["Timestamp"] as? Number)?.toDouble())
                    "RequestMessage" -> sendMessage(user, project, req["Message"] as? Map<*, *> ?: return error("No Message"))
                    "RequestChatbot" -> chatbotOf(user, project)
                    "RequestChatbotUpdate" -> updateChatbot(user, project, req)
                    "RequestAction" -> {
                        trackings.add(linkedMapOf("UserId" to user.id, "ProjectId" to project.id, "DeviceIdentifier" to call.deviceId,
                            "CreatedOn" to req["CreatedOn"], "Action" to req["Action"], "TargetIdentifier" to req["TargetIdentifier"], "Data" to req["Data"]))
                        message("FTResponse")
                    }
                    "RequestPush" -> {
                        pushTokens[req["Token"] as? String ?: return error("No Token")] = user.id
                        message("FTResponse")
                    }
                    else -> error("Unknown request $name")
                }
            }
        }
    }

    private class Call(val req: Map<*, *>, val user: User?, val project: Project?, val deviceId: String?)

    private fun login(call: Call): Map<String, Any?> {
        val identifier = (call.req["Identifier"] as? String)?.trim()
        val user = data.users.values.firstOrNull { it.identifier.equals(identifier, true) }
        if (user == null || user.password == null || user.password != call.req["Password"]) return error("Wrong identifier or password")
        return userMessage(user, call.project ?: user.projects.firstNotNullOfOrNull { data.projects[it] }, true).apply { put("Status", 0) }
    }

    private fun password(call: Call): Map<String, Any?> {
        val mail = (call.req["Mail"] as? String)?.trim()
        val user = data.users.values.firstOrNull { it.password != null && (it.identifier.equals(mail, true) || it.metadata[5].equals(mail, true)) }
            ?: return error("Unknown mail")
        passwordResets.add(user.metadata[5] ?: user.identifier)
        return message("FTResponse")
    }

    /** A ResponseUser; [full] adds the project's metadata and question definitions and the user's projects. */
    private fun userMessage(user: User, project: Project?, full: Boolean): MutableMap<String, Any?> {
        val definitions = if (full) project?.metadatas.orEmpty() else emptyList()
        val metadatas = definitions.map { ServiceData.int(it["Id"]) }.toMutableList()
        metadatas.addAll(user.metadata.keys.filter { it !in metadatas })
        return obj("ResponseUser",
            "Id" to user.id, "Identifier" to user.identifier, "RoleId" to user.roleId, "IsConfirmed" to user.isConfirmed,
            "Metadatas" to metadatas.map { id ->
                obj("ResponseMetadata", "Id" to id,
                    "Name" to definitions.firstOrNull { ServiceData.int(it["Id"]) == id }?.get("Name"), "Value" to user.metadata[id])
            },
            "Questions" to project?.questions.orEmpty().filter { full || user.answers[it["Identifier"]] != null }.map { q ->
                if (!full) obj("ResponseQuestion", "Identifier" to q["Identifier"], "Answer" to user.answers[q["Identifier"]])
                else obj("ResponseQuestion", "Identifier" to q["Identifier"], "IsMandatory" to (q["IsMandatory"] == true),
                    "Text" to q["Text"], "TypeId" to q["TypeId"], "Answer" to user.answers[q["Identifier"]],
                    "Answers" to ServiceData.list(q["Answers"]).map { a ->
                        a as Map<*, *>
                        obj("ResponseQuestionAnswer", "Identifier" to a["Identifier"], "Text" to a["Text"])
                    })
            },
            "Photo" to user.photo?.let { resource(it)?.toMessage() },
            "Projects" to if (full) user.projects.mapNotNull { data.projects[it] }.map { p ->
                obj("ResponseProject").apply { putAll(p.values) }
            } else null,
        )
    }

    /** A stored file by "hash.extension" or by hash alone. */
    private fun resource(name: String): Resource? =
        uploads[name] ?: uploads.values.firstOrNull { it.hash == name } ?: data.contentFile(name)?.let { Resource.of(it) }

    private fun updateUser(user: User, project: Project, values: Map<*, *>): Map<String, Any?> {
        user.isConfirmed = values["IsConfirmed"] == true
        for (m in ServiceData.list(values["Metadatas"])) {
            val id = ServiceData.int((m as Map<*, *>)["Id"]) ?: continue
            // The mail is the login identifier and is not changed here.
            if (id == 5) continue
            val value = (m["Value"] as? String)?.trim()
            if (value.isNullOrEmpty()) user.metadata.remove(id) else user.metadata[id] = value
        }
        for (q in ServiceData.list(values["Questions"])) {
            val identifier = (q as Map<*, *>)["Identifier"] as? String ?: continue
            val answer = q["Answer"] as? String
            if (answer.isNullOrEmpty()) user.answers.remove(identifier) else user.answers[identifier] = answer
        }
        val hash = (values["Photo"] as? Map<*, *>)?.get("Hash") as? String
        user.photo = hash?.let { resource(it)?.name ?: return error("Unknown photo $it") }
        user.modifiedOn = now()
        return userMessage(user, project, true).apply { put("Status", 0) }
    }

    private fun usersOf(user: User, project: Project, since: Double?): Map<String, Any?> {
        val members = data.users.values.filter { project.id in it.projects }
        return message("ResponseUsers",
            "Users" to members.filter { since == null || it.modifiedOn > since }.map { userMessage(it, project, false) },
            "Timestamp" to (members.maxOfOrNull { it.modifiedOn } ?: since))
    }

    private fun eventsOf(user: User, project: Project) = message("ResponseEvents", "Events" to
        agendas[listOf(project.id, user.id)].orEmpty().filterValues { it.isInAgenda }.map { (identifier, pick) ->
            obj("ResponseEvent", "Identifier" to identifier, "IsInAgenda" to true, "Timestamp" to pick.changedOn)
        })

    private fun event(user: User, project: Project, event: Map<*, *>): Map<String, Any?> {
        val identifier = event["Identifier"] as? String ?: return error("No Identifier")
        val changedOn = (event["Timestamp"] as? Number)?.toDouble() ?: now()
        val pick = agendas.getOrPut(listOf(project.id, user.id)) { LinkedHashMap() }.getOrPut(identifier) { AgendaPick(false, 0.0) }
        // The later change wins, so a change sent late does not undo a newer one.
        if (changedOn >= pick.changedOn) {
            pick.isInAgenda = event["IsInAgenda"] == true
            pick.changedOn = changedOn
        }
        return message("ResponseEvent", "Identifier" to identifier, "IsInAgenda" to pick.isInAgenda, "Timestamp" to pick.changedOn)
    }

    private fun likesOf(user: User, project: Project): Map<String, Any?> {
        val byTarget = likes[project.id].orEmpty()
        return message("ResponseLikes",
            "LikesGlobal" to byTarget.mapValues { (_, users) -> users.keys.count { it != user.id } }.filterValues { it > 0 },
            "Likes" to byTarget.filterValues { user.id in it }.map { (target, users) ->
                obj("ResponseLike", "TargetIdentifier" to target, "CreatedOn" to users[user.id])
            })
    }

    private fun like(user: User, project: Project, like: Map<*, *>): Map<String, Any?> {
        val target = like["TargetIdentifier"] as? String ?: return error("No TargetIdentifier")
        val users = likes.getOrPut(project.id) { LinkedHashMap() }.getOrPut(target) { LinkedHashMap() }
        if (like["IsLike"] == true) users[user.id] = (like["CreatedOn"] as? Number)?.toDouble() ?: now() else users.remove(user.id)
        return message("ResponseLike", "TargetIdentifier" to target, "IsLike" to (user.id in users), "Count" to users.size)
    }

    private fun contactsOf(user: User, project: Project) = message("ResponseContacts", "Contacts" to
        contacts.filter { it[0] == project.id && it[1] == user.id }.map { it[2] })

    /** A request to a user who asked first makes both contacts; otherwise the other user is asked by message and push. */
    private fun addContacts(user: User, project: Project, requests: List<Any?>): Map<String, Any?> {
        for (r in requests) {
            val other = data.users[ServiceData.int((r as? Map<*, *>)?.get("UserId"))] ?: continue
            if (other.id == user.id || project.id !in other.projects || listOf(project.id, user.id, other.id) in contacts) continue
            if (contactRequests.remove(listOf(project.id, other.id, user.id))) {
                contacts.add(listOf(project.id, user.id, other.id))
                contacts.add(listOf(project.id, other.id, user.id))
            } else if (contactRequests.add(listOf(project.id, user.id, other.id))) {
                val name = listOfNotNull(user.metadata[1], user.metadata[2]).joinToString(" ").ifEmpty { user.identifier }
                deliver(project, user, other, "$name would like to add you as a contact.", null, mapOf("4" to user.id.toString()))
            }
        }
        return contactsOf(user, project)
    }

    private fun messagesOf(user: User, project: Project, since: Double?): Map<String, Any?> {
        // the feed: messages to a Feed account (RoleId 3) are seen by everyone
        val mine = messages.filter { it["ProjectId"] == project.id && (it["SenderId"] == user.id || it["RecipientId"] == user.id
            || data.users[it["RecipientId"] as Int]?.roleId == 3) }
        return message("ResponseMessages",
            "Messages" to mine.filter { since == null || (it["SentOn"] as Double) > since }.map { it.filterKeys { k -> k != "ProjectId" } },
            "Timestamp" to (mine.maxOfOrNull { it["SentOn"] as Double } ?: since))
    }

    /** A new message; with the Identifier of a stored message of the sender, an edit (IsDeleted true deletes it). */
    private fun sendMessage(user: User, project: Project, values: Map<*, *>): Map<String, Any?> {
        val identifier = values["Identifier"] as? String
        val stored = messages.firstOrNull { identifier != null && it["Identifier"] == identifier && it["ProjectId"] == project.id }
        if (stored != null && stored["SenderId"] != user.id) return error("Not your message")
        if (values["IsDeleted"] == true) {
            if (stored == null) return error("Unknown message")
            messages.remove(stored)
            return message("FTResponse")
        }
        val recipient = data.users[ServiceData.int(values["RecipientId"])]
        if (recipient == null || project.id !in recipient.projects) return error("Unknown recipient")
        val text = (values["Text"] as? String)?.trim()?.ifEmpty { null }
        val hash = (values["Photo"] as? Map<*, *>)?.get("Hash") as? String
        val photo = hash?.let { resource(it) ?: return error("Unknown photo $it") }
        if (text == null && photo == null) return error("No Text")
        val answer = if (stored == null) deliver(project, user, recipient, text, photo, emptyMap(), identifier) else stored.apply {
            this["RecipientId"] = recipient.id
            if (text == null) remove("Text") else this["Text"] = text
            if (photo == null) remove("Photo") else this["Photo"] = photo.toMessage()
        }
        return answer.filterKeys { it != "ProjectId" } + ("Status" to 0)
    }

    /** Stores a message and pushes it to the recipient's devices. */
    private fun deliver(project: Project, sender: User, recipient: User, text: String?, photo: Resource?, extras: Map<String, String>, identifier: String? = null): Map<String, Any?> {
        val stored = obj("ResponseMessage", "Identifier" to (identifier ?: UUID.randomUUID().toString()),
            "SenderId" to sender.id, "RecipientId" to recipient.id, "Text" to text, "Photo" to photo?.toMessage(), "SentOn" to now(),
            "Extras" to extras.ifEmpty { null }, "ProjectId" to project.id)
        messages.add(stored)
        val title = listOfNotNull(sender.metadata[1], sender.metadata[2]).joinToString(" ").ifEmpty { sender.identifier }
        queuePush(recipient.id, mapOf("title" to title, "text" to (text ?: ""), "identifier" to stored["Identifier"] as String))
        return stored
    }

    private fun chatbotOf(user: User, project: Project) = message("ResponseChatbot", "Sessions" to
        chatbotSessions.values.filter { it["UserId"] == user.id && it["ProjectId"] == project.id }.map { s ->
            obj("RequestChatbotSession").apply {
                for (key in listOf("Identifier", "IdentifierConversation", "StartedOn", "EndedOn")) s[key]?.let { put(key, it) }
            }
        })

    private fun updateChatbot(user: User, project: Project, req: Map<*, *>): Map<String, Any?> {
        for (s in ServiceData.list(req["Sessions"])) {
            val identifier = (s as Map<*, *>)["Identifier"] as? String ?: continue
            val stored = chatbotSessions.getOrPut(identifier) { linkedMapOf("UserId" to user.id, "ProjectId" to project.id) }
            if (stored["UserId"] != user.id) continue
            for (key in listOf("Identifier", "IdentifierConversation", "StartedOn", "EndedOn")) s[key]?.let { stored[key] = it }
        }
        for ((session, answers) in req["Answers"] as? Map<*, *> ?: emptyMap<Any, Any>()) {
            if (chatbotSessions[session]?.get("UserId").let { it != null && it != user.id }) continue
            val stored = chatbotAnswers.getOrPut(session as String) { ArrayList() }
            for (a in ServiceData.list(answers)) {
                a as Map<*, *>
                // One answer per message: a repeated answer replaces the earlier one.
                stored.removeAll { it["IdentifierMessage"] == a["IdentifierMessage"] }
                stored.add(linkedMapOf("IdentifierMessage" to a["IdentifierMessage"], "IdentifierAnswer" to a["IdentifierAnswer"], "Value" to a["Value"]))
            }
        }
        return chatbotOf(user, project)
    }

    /** A message in wire form; null values are left out. */
    private fun obj(className: String, vararg values: Pair<String, Any?>): MutableMap<String, Any?> =
        linkedMapOf<String, Any?>("ClassName" to className).apply { for ((k, v) in values) if (v != null) put(k, v) }

    /** A top-level answer: status 0 unless given. */
    private fun message(className: String, vararg values: Pair<String, Any?>) = obj(className, "Status" to 0, *values)

    private fun error(text: String) = message("FTResponse", "Status" to 1, "Error" to text)

    private fun now() = System.currentTimeMillis() / 1000.0
}

/** Runs the service: args = [port (default 8087), data folder (default stubs/service/sample)]. */
fun main(args: Array<String>) {
    val service = EventsService()
    service.start(args.getOrNull(0)?.toInt() ?: 8087, File(args.getOrNull(1) ?: "stubs/service/sample"))
    println("Events service stand-in listening on ${service.url}")
}
