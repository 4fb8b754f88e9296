/*
 * Tests InterfaceHandler's exchange with the events service in the running app, by queuing request
 * objects on the model and checking both what the service received and what each request got back.
 * queue first waits until the exchange is idle and clears the service's received log, so each
 * check sees only its own batch. Adding all requests in one addAll makes them go out together as
 * one list. Some tests point HttpRequest.baseUrl at a wrong path or at a local HttpServer with a
 * short answer, and then set it back.
 */
package com.alsator.template

import android.content.ContentValues
import app.network.HttpRequest
import com.alsator.template.handlers.InterfaceHandler
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestContacts
import com.alsator.template.valueObjects.RequestLikes
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

/** The request exchange of InterfaceHandler with the events service stand-in, in the running app. */
@RunWith(RobolectricTestRunner::class)
class ExchangeTest {

    private lateinit var activity: MainActivity
    /**
     * Looked up on each use, since every test starts its own activity.
     */
    private val exchange get() = activity.controller.handlers.first { it is InterfaceHandler } as InterfaceHandler
    private val database get() = activity.controller.handlers[0].database

    @After
    fun finish() = TestApp.finish()

    /** Waits until nothing is queued or in flight, then queues [requests] in one turn of the main thread. */
    private fun queue(vararg requests: RequestBase) {
        // Waiting first keeps anything queued earlier out of this batch.
        TestApp.await { activity.model.requests.isEmpty() && !exchange.sending }
        TestApp.service.received.clear()
        // One addAll within one turn of the main thread, so the exchange sees both requests at
        // once.
        activity.model.requests.addAll(requests)
        // Done when every request has a response and has left the queue.
        TestApp.await { requests.all { it.response != null && it !in activity.model.requests } }
    }

    /**
     * The ClassName of each entry in the message's Requests list, in the order sent.
     */
    private fun classNames(message: Map<*, *>) = (message["Requests"] as List<*>).map { (it as Map<*, *>)["ClassName"] }

    private fun rows(table: String): List<ContentValues> = database.query(table, null)

    @Test
    fun twoQueuedRequestsGoAsOneListAndEachAnswerReachesItsHandler() {
        activity = TestApp.startAtHome()
        // ben (2) liked "keynote" and is anna's (1) contact in project 1
        TestApp.service.likes[1] = linkedMapOf("keynote" to linkedMapOf(2 to 1000.0))
        TestApp.service.contacts.add(listOf(1, 1, 2))
        val likes = RequestLikes()
        val contacts = RequestContacts()
        queue(likes, contacts)

        // JSON numbers come back as Double, so the user and project ids read 1.0.
        val sent = TestApp.service.received.first { it["ClassName"] == "RequestList" }
        assertEquals("RequestList", sent["ClassName"])
        assertEquals(listOf("RequestLikes", "RequestContacts"), classNames(sent))
        assertEquals(1.0, sent["UserId"])
        assertEquals(1.0, sent["ProjectId"])
        assertTrue(likes.response is RequestLikes.ResponseLikes)
        assertTrue(contacts.response is RequestContacts.ResponseContacts)
        // LikesHandler and ContactsHandler took their answers off the answered list into the database
        TestApp.await { activity.model.responses.none { it === likes || it === contacts } }
        assertEquals(listOf("keynote" to 1), rows("Likes").map { it.getAsString("identifier") to it.getAsInteger("count") })
        assertEquals(listOf(2), rows("Contacts").map { it.getAsInteger("userId") })
    }

    @Test
    fun anHttpErrorOrNoAnswerGivesEveryRequestStatusOne() {
        activity = TestApp.startAtHome()
        val url = HttpRequest.baseUrl!!
        // The service does not serve this path; the test expects both requests to get status 1.
        HttpRequest.baseUrl = url.replace("/Interface", "/Missing")
        val likes = RequestLikes()
        val contacts = RequestContacts()
        queue(likes, contacts)
        assertEquals(listOf(1, 1), listOf(likes.response!!.status, contacts.response!!.status))

        HttpRequest.baseUrl = url
        // With the service stopped no answer comes at all, and the request still gets status 1.
        TestApp.service.stop()
        val again = RequestLikes()
        queue(again)
        assertEquals(1, again.response!!.status)
    }

    @Test
    fun aListAnswerShorterThanTheListLeavesTheRestWithStatusOne() {
        activity = TestApp.startAtHome()
        val url = HttpRequest.baseUrl!!
        // Port 0 lets the system pick a free port on loopback.
        val short = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        short.createContext("/") { http ->
            val body = """{"ClassName":"ResponseList","Status":0,"Error":"partial","Responses":[{"ClassName":"ResponseLikes","Status":0}]}"""
                .toByteArray()
            http.sendResponseHeaders(200, body.size.toLong())
            http.responseBody.use { it.write(body) }
        }
        short.start()
        try {
            HttpRequest.baseUrl = "http://127.0.0.1:${short.address.port}/Interface"
            val likes = RequestLikes()
            val contacts = RequestContacts()
            queue(likes, contacts)
            assertTrue(likes.response is RequestLikes.ResponseLikes)
            // The list's Error value is expected on the request that was answered.
            assertEquals("partial", likes.response!!.error)
            // The request without an entry in Responses gets status 1.
            assertEquals(1, contacts.response!!.status)
        } finally {
            short.stop(0)
        }
        // the exchange goes on
        HttpRequest.baseUrl = url
        val next = RequestContacts()
        queue(next)
        // Status 0 on the next request shows that the exchange still works after the short answer.
        assertEquals(0, next.response!!.status)
    }
}
