/*
 * Sends the requests queued in model.requests to the service as JSON and applies the answers back
 * to them. Adding a request starts a 250 ms delay on the main looper, and a burst of additions
 * restarts that delay each time. send() then builds one message: plain requests are batched into a
 * RequestList, while file transfers go alone. It stamps common fields, renames classes to their
 * wire names, serializes, and launches an IO coroutine. handleResponses stores each answer on its
 * request, moves the request to model.responses, clears the sending flag and calls send() again,
 * so only one message is outstanding at a time.
 */
package com.alsator.template.handlers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import app.data.AppGlobals

import app.json.JsonSerializer
import app.json.Message
import app.json.MessageListener

import com.dgtl.events.R
import com.alsator.template.valueObjects.RequestAttendees
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestChatbot
import com.alsator.template.valueObjects.RequestContacts
import com.alsator.template.valueObjects.RequestContent
import com.alsator.template.valueObjects.RequestFile
import com.alsator.template.valueObjects.RequestLikes
import com.alsator.template.valueObjects.RequestMessages
import com.alsator.template.valueObjects.RequestPictures
import com.alsator.template.valueObjects.RequestSessions
import com.alsator.template.valueObjects.RequestTracking
import com.alsator.template.valueObjects.RequestUser

import ftcore.FTResponse
import ftcore.valueObjects.FTResponseResource

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.GlobalScope

import app.controller.BaseHandler
import app.controller.DataSource
import app.controller.downloadFileTask
import app.controller.DownloadResponseCoroutine
import app.controller.SendRunnable
import app.controller.UploadFileCoroutine

import app.data.AppState
import app.data.Database

import kotlinx.coroutines.launch
import app.network.HttpRequest

import app.container.ContainerList2

/**
 * createItem gives the serializer the response classes, and the handler listens to model.requests
 * only between register() and unregister().
 */
class InterfaceHandler(appState: AppState, database: Database, context: Context, dataSource: DataSource) :
    BaseHandler(appState, database, context, dataSource), MessageListener {

    /* Serializer for outgoing requests and incoming responses */
    val serializer = JsonSerializer()

    /**
     * Set by send() and cleared only in handleResponses; while true, every send() call returns at
     * once.
     */
    var sending: Boolean = false
    /**
     * Holds the delayed send scheduled by onItemAdded; send() cancels it and sets it to null.
     */
    var pendingHandler: Handler? = null
    /**
     * Read from private shared preferences, so one generated UUID is reused on every launch after
     * the first.
     */
    lateinit var deviceId: String
    lateinit var appVersion: String

    init {
        val sharedPreferences = getContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE)
        deviceId = sharedPreferences.getString("IdentifierDevice", null) ?: run {
            val value = generateUuid()
            sharedPreferences.edit().putString("IdentifierDevice", value).apply()
            value
        }
        // From API 33 the PackageInfoFlags overload is used and older versions take the int flags;
        // the !! below throws if versionName is null.
        appVersion = if (Build.VERSION.SDK_INT >= 33) {
            getContext().packageManager.getPackageInfo(getContext().packageName, PackageManager.PackageInfoFlags.of(0L)).versionName
        } else {
            getContext().packageManager.getPackageInfo(getContext().packageName, 0).versionName
        }!!

        /* Add message listener we use to create the matching response class */
        serializer.addListener(this)
        // Only fills in the base URL when none is set yet, so an existing value is kept.
        if (HttpRequest.baseUrl == null) HttpRequest.baseUrl = getContext().getString(R.string.service_url)
    }

    override fun unregister() {
        if (model.requests.listeners.contains(this)) model.requests.listeners.remove(this)
        super.unregister()
    }

    override fun register() {
        super.register()

        // The contains check keeps the listener from being added twice when register() is called
        // repeatedly.
        if (!model.requests.listeners.contains(this)) model.requests.listeners.add(this)

        /* Send any requests that might have been added while not registered */
        send()
    }

    /**
     * Keys are the type names found in incoming JSON, and some map to differently named classes,
     * e.g. "ResponseEvent" builds RequestSessions.ResponseSession, the reverse of renameRequest;
     * an unknown name yields null.
     */
    override fun createItem(type: String?): Message? {
        return when (type) {
            "ResponseList" -> RequestList.ResponseList()
            "ResponseMetadata" -> RequestUser.ResponseMetadata()
            "ResponseUser" -> RequestUser.ResponseUser()
            "ResponseProject" -> RequestUser.ResponseProject()
            "ResponseQuestion" -> RequestUser.ResponseQuestion()
            "ResponseQuestionAnswer" -> RequestUser.ResponseQuestionAnswer()

            "ResponseProjectPackage" -> RequestContent.ResponseContent()
            "ResponseLike" -> RequestLikes.ResponseLike()
            "ResponseEvent" -> RequestSessions.ResponseSession()
            "ResponseLikes" -> RequestLikes.ResponseLikes()
            "ResponseUsers" -> RequestAttendees.ResponseAttendees()
            "ResponseEvents" -> RequestSessions.ResponseSessions()
            "ResponsePictures" -> RequestPictures.ResponsePictures()
            "ResponseContacts" -> RequestContacts.ResponseContacts()
            "ResponseMessage" -> RequestMessages.ResponseMessage()
            "ResponseMessages" -> RequestMessages.ResponseMessages()
            "RequestChatbotSession" -> RequestChatbot.ResponseChatbotSession()
            "ResponseChatbot" -> RequestChatbot.ResponseChatbot()

            "FTResponse" -> FTResponse()
            "FTResponseResource" -> FTResponseResource()

            else -> null
        }
    }

    /**
     * Each added request cancels the previous delayed send and schedules a new one, so five
     * requests added 100 ms apart are posted once, 250 ms after the last.
     */
    override fun onItemAdded(collection: ContainerList2<RequestBase>, element: RequestBase) {
        pendingHandler?.removeCallbacksAndMessages(null)
        pendingHandler = Handler(Looper.getMainLooper())
        pendingHandler!!.postDelayed(SendRunnable(0, this), 250)
    }

    override fun onItemRemoved(collection: ContainerList2<RequestBase>, element: RequestBase) {}

    fun send() {
        /* Do not send while waiting for another response */
        if (sending) return

        /* Do not send while there is nothing to send */
        if (model.requests.isEmpty()) {
            // An empty queue leaves sending false and any pending delayed send in place.
            return
        }

        /* No longer pending, cancel any delayed send */
        if (pendingHandler != null) {
            // This send covers whatever the delayed send would have picked up, so it is cancelled.
            pendingHandler!!.removeCallbacksAndMessages(null)
            pendingHandler = null
        }

        /* There is something to send, so lets start working */
        sending = true

        /* Generate list of requests, file transfers are sent on their own */
        val requests = ArrayList<RequestBase>()
        for (r in model.requests) {
            // A RequestFile with neither a target nor a source file is batched like any other
            // request.
            if (r is RequestFile && (r.targetFile != null || r.sourceFile != null)) {
                continue
            }
            requests.add(r)
        }

        /* Only file transfers are pending, so send the last one */
        if (requests.isEmpty()) {
            // Every queued request is a file transfer here, so the last one goes alone; with
            // [fileA, fileB] queued, fileB is sent first and fileA waits for the next send().
            requests.add(model.requests.last())
        }
        // With three plain requests queued they travel as one RequestList under "Requests"; a
        // single one is sent unwrapped.
        val request = if (requests.size == 1) requests[0] else RequestList(requests)

        /* Apply general data */
        request.setValue(2, "AppId");
        // On a RequestList these common fields are set on the wrapper only, not on each batched
        // request.
        request.setValue(appVersion, "ApplicationBuild");
        request.setValue(2, "DeviceType");
        request.setValue(deviceId, "DeviceIdentifier");
        request.setValue(getContext().resources.getString(R.string.language_code), "LanguageCode");

        /* Apply active or custom user and project */
        request.setValue(request.getInt("UserId") ?: model.user.id, "UserId");
        // For this and the UserId line above, a value already on the request is kept and only a
        // null one falls back to the active user or project.
        request.setValue(request.getInt("ProjectId") ?: model.project.id, "ProjectId");

        /* Rename any requests */
        renameRequest(request)

        /* Serialize and format to Json */
        val requestContent = JsonSerializer.convert(request)
        // The formatted JSON text is what gets logged and handed to the transfer coroutine.
        val content = serializer.formatter.format(requestContent)

        /* Log the outgoing content */
        if (AppGlobals.debug == 1 ) {
            Log.d("DEBUG",  content)
        }

        /* Perform different operations depending on request class */
        if (request is RequestFile) {
            // A target file wins over a source file; each return stops the default coroutine below
            // from also running, and sending stays true until a response is handled.
            if (request.targetFile != null) {
                GlobalScope.launch(Dispatchers.IO) { downloadFileTask(this, this@InterfaceHandler, request, content) }
                return
            }
            if (request.sourceFile != null) {
                GlobalScope.launch(Dispatchers.IO) { UploadFileCoroutine(this, this@InterfaceHandler, request, content) }
                return
            }
        }

        /* Perform default */
        GlobalScope.launch(Dispatchers.IO) { DownloadResponseCoroutine(this, content, this@InterfaceHandler, request) }
    }

    /**
     * Wraps the batched requests under "Requests"; ResponseList is the type createItem builds for
     * a "ResponseList" reply.
     */
    class RequestList(list: ArrayList<RequestBase>) : RequestBase() {
        class ResponseList : FTResponse()
        init {
            setValue(list, "Requests")
        }
    }

    companion object {
        /**
         * Expects the same request object that send() built, so a RequestList is unpacked into the
         * requests it carried.
         */
        fun handleResponses(handler: InterfaceHandler, request: RequestBase, response: FTResponse) {
            /* Collect the requests that were sent, either a single one or all of a request list */
            val requests = ArrayList<RequestBase>()

            if (request is RequestList) {
                for (item in (request.getValue("Requests") as? List<*>)!!) {
                    requests.add(item as RequestBase)
                }
            } else {
                requests.add(request)
            }

            /* Lets apply the response to each request performed, taking the matching entry
               of a list response */
            for (i in requests.indices) {
                val r = requests[i]
                // Response i belongs to request i; a request that a shorter "Responses" list
                // leaves unanswered gets status 1, as when no answer came.
                val resp = if (response is RequestList.ResponseList) {
                    (response.getValue("Responses") as? List<*>)?.getOrNull(i) as? FTResponse ?: FTResponse().apply { status = 1 }
                } else {
                    // A response that is not a list is shared by every request, including each
                    // member of a RequestList.
                    response
                }

                /* Lets save response on request */
                r.response = resp

                /* Copy the error of the overall response when the single response has none */
                if (r.response!!.error == null) {
                    // For a single response this copies its own error onto itself and changes
                    // nothing.
                    r.response!!.error = response.error
                }

                /* Move the request from the pending to the answered requests */
                if (handler.model.requests.contains(r)) {
                    // A request already removed from the queue elsewhere is not added to the
                    // responses.
                    handler.model.requests.remove(r)
                    handler.model.responses.add(r)
                }
            }

            /* Mark handler as free */
            handler.sending = false

            /* Lets try to send again */
            handler.send()
        }

        /**
         * Sets the class name used on the wire, then recurses into parameters so nested messages
         * are renamed too.
         */
        fun renameRequest(req: Message) {
            /* Apply the class names used for sending where they differ from the class names */
            when (req) {
                is RequestUser -> {
                    // Without a user the request keeps its own class name.
                    if (req.user != null) req.setClassName("RequestUserUpdate")
                }
                is RequestContent -> req.setClassName("RequestProjectPackage")
                is RequestAttendees -> req.setClassName("RequestUsers")
                is RequestSessions -> {
                    // An "Event" holding a ResponseSession means a single-event request; anything
                    // else asks for the list.
                    if (req.getValue("Event") is RequestSessions.ResponseSession) {
                        req.setClassName("RequestEvent")
                    } else {
                        req.setClassName("RequestEvents")
                    }
                }
                is RequestSessions.ResponseSession -> {
                    req.setClassName("ResponseEvent")
                    // Besides the name, a "Class" parameter is written onto the session itself.
                    req.setValue("ContainerSession", "Class")
                }
                is RequestLikes -> {
                    if (req.getValue("Like") is RequestLikes.ResponseLike) req.setClassName("RequestLike")
                }
                is RequestLikes.ResponseLike -> req.setValue("ContainerMessage", "Class")
                is RequestMessages -> {
                    if (req.message != null) req.setClassName("RequestMessage")
                }
                is RequestFile -> {
                    // Matches the branch in send(): a source file means upload, otherwise the
                    // resource is fetched.
                    if (req.sourceFile != null) req.setClassName("RequestResourceUpload") else req.setClassName("RequestResource")
                }
                is RequestContacts -> {
                    // Only a request carrying a "Contacts" list is renamed; otherwise the name
                    // stays.
                    if (req.getValue("Contacts") is List<*>) {
                        req.setClassName("RequestContact")
                    }
                }
                is RequestContacts.ResponseContact -> req.setClassName("RequestContactContact")
                is RequestChatbot -> {
                    // Both a "Sessions" list and an "Answers" map lead to the same update name.
                    if (req.getValue("Sessions") is List<*>) {
                        req.setClassName("RequestChatbotUpdate")
                    } else if (req.getValue("Answers") is Map<*,*>) {
                        req.setClassName("RequestChatbotUpdate")
                    }
                }
                is RequestChatbot.ResponseChatbotSession -> req.setClassName("RequestChatbotSession")
                is RequestChatbot.ResponseChatbotAnswer -> req.setClassName("RequestChatbotAnswer")
                is RequestTracking -> req.setClassName("RequestAction")
            }

            /* Lets rename any child elements if needed */
            val parameters = req.parameters ?: return
            // Follows messages held directly, in lists, or in map values that are messages or
            // lists of messages; for a RequestList this renames each batched request in
            // "Requests".
            for (obj in parameters.values.iterator()) {
                when (obj) {
                    is Message -> renameRequest(obj)
                    is List<*> -> for (item in obj) {
                        if (item is Message) renameRequest(item)
                    }
                    is Map<*, *> -> for (item in obj.values.iterator()) {
                        if (item is Message) renameRequest(item)
                        else if (item is List<*>) for (itemInner in item)
                            if (itemInner is Message) renameRequest(itemInner)
                    }
                }
            }
        }
    }
}
