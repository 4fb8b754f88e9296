/*
 * Drives the running app under Robolectric through the chatbot, push notifications and tracking
 * uploads, and checks both the app's model and what TestApp.service recorded. Each test starts at
 * home with TestApp.startAtHome and acts through the model's commands or taps on the decor view.
 * It then calls TestApp.idle or await so that the main looper and the app's exchange with the
 * service catch up before anything is asserted. Reads of the service's collections that race its
 * threads go through held, which locks the service object itself.
 */
package com.alsator.template

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.test.platform.app.InstrumentationRegistry
import app.data.Database
import com.alsator.template.TestApp.await
import com.alsator.template.TestApp.awaitText
import com.alsator.template.TestApp.tap
import com.alsator.template.valueObjects.ContainerChatbotChat
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.RequestTracking
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import service.EventsService

@RunWith(RobolectricTestRunner::class)
class ChatbotTrackingPushTest {
    /**
     * JUnit runs this after every test, passed or failed, so TestApp.finish always ends the test's
     * app.
     */
    @After
    fun finish() = TestApp.finish()


    /** Opens the More tab and runs its row [title] as a tap on the list does. */
    private fun openFromMore(activity: MainActivity, title: String) {
        // Running the tab's runCommand directly does what a tap on the More tab does; idle lets
        // the main looper settle before the stack is read, and the top is then expected to be the
        // More list.
        activity.model.navigation.tabs.first { it.title == "More" }.runCommand!!.execute(null, false)
        TestApp.idle()
        val more = activity.model.stack.peek() as ContainerList
        // selectCommand gets the row's container, the same argument a list tap passes; first
        // throws NoSuchElementException when no row has that title, so a missing row fails the
        // test at this point.
        more.selectCommand!!.execute(more.containers.first { it.title == title }, false)
        TestApp.idle()
    }

    /** Scrolls the shown list to its last row, as a user swipes up. */
    private fun scrollToEnd(root: View) {
        // Collects the shown ListViews depth first; a view that is not a ViewGroup adds nothing,
        // and isShown skips lists inside hidden parents, such as a screen behind the top one.
        fun lists(v: View): List<ListView> = if (v is ListView && v.isShown) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } } ?: emptyList()
        // last() takes the final list in depth-first order and throws when none is shown;
        // setSelection(count - 1) jumps straight to the final row, so rows further down get built.
        lists(root).last().let { it.setSelection(it.count - 1) }
        TestApp.idle()
    }

    /** The app going to the background and back. */
    private fun resume(activity: MainActivity) {
        // Pause and then resume, in that order, replay a trip to the background; several tests
        // rely on this resume to set off the app's refresh or tracking send.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
        TestApp.idle()
    }

    /** Reads what the service stand-in holds while its threads may be adding to it. */
    private fun <T> held(read: EventsService.() -> T): T = TestApp.service.let { synchronized(it) { it.read() } }

    /**
     * The cast assumes that every container in the chat is a message; any other kind throws
     * ClassCastException.
     */
    private fun bubbles(chat: ContainerChatbotChat) = chat.containers.map { (it as ContainerChatbotMessage).text }

    /**
     * Each tap on the last bubble is expected to add the next one; choosing "Technology" replaces
     * the two choice bubbles with the chosen one, followed by the next question.
     */
    @Test
    fun chatbotLinkWalksTheConversationRecordsAnswersAndFollowsTheEndLink() {
        val activity = TestApp.startAtHome()
        val root = activity.window.decorView
        openFromMore(activity, "Ask Eve")
        val chat = activity.model.stack.peek() as ContainerChatbotChat
        assertEquals("Eve", chat.title)
        awaitText(root, "Hi Anna, I am Eve.")
        assertEquals(listOf("Hi Anna, I am Eve."), bubbles(chat))
        tap(root, "Hi Anna, I am Eve.")
        assertEquals(listOf("Hi Anna, I am Eve.", "What brings you here?"), bubbles(chat))
        tap(root, "What brings you here?")
        assertEquals(listOf("Hi Anna, I am Eve.", "What brings you here?", "Design", "Technology"), bubbles(chat))
        tap(root, "Technology")
        assertEquals(listOf("Hi Anna, I am Eve.", "What brings you here?", "Technology", "Which talk do you look forward to?"), bubbles(chat))
        tap(root, "Which talk do you look forward to?")
        scrollToEnd(root)
        // After the scroll, the last container is the free-text question, whose answer identifier
        // is a-talk.
        val input = chat.containers.last() as ContainerChatbotMessage
        assertEquals("a-talk", input.answer?.identifier)
        // execute returns true when the answer is taken; the test then expects the end link to
        // have put the sessions screen on top.
        assertTrue(input.answerCommand!!.execute("The keynote", false))
        TestApp.idle()
        assertTrue(activity.model.stack.peek() is ContainerSessions)
        // Done when the session has an EndedOn value and both answers reached the service: a-tech
        // from the choice and a-talk from the typed text.
        await { held { chatbotSessions.values.any { it["EndedOn"] != null } && chatbotAnswers.values.flatten().size == 2 } }
        // single() also proves that exactly one session was recorded for this conversation.
        val session = TestApp.service.chatbotSessions.values.single()
        assertEquals("c-welcome", session["IdentifierConversation"])
        assertEquals(listOf("a-tech" to "Technology", "a-talk" to "The keynote"),
            TestApp.service.chatbotAnswers[session["Identifier"]]!!.map { it["IdentifierAnswer"] to it["Value"] })
    }

    /**
     * Plays c-welcome up to a choice, logs out and back in, and expects Ask Eve not to open the
     * chat a second time.
     */
    @Test
    fun aConversationWithoutPlayMultipleOpensOnceAlsoAfterLoggingInAgain() {
        val activity = TestApp.startAtHome()
        val root = activity.window.decorView
        openFromMore(activity, "Ask Eve")
        tap(root, "Hi Anna, I am Eve.")
        tap(root, "What brings you here?")
        tap(root, "Design")
        // answers go out with the next refresh, here on the app's return to the foreground
        resume(activity)
        // One answer ("Design") must have reached the service before logging out, so that it can
        // come back after the next login.
        await { held { chatbotAnswers.values.flatten().size == 1 } }
        // logging out clears the local sessions; the stand-in gives them back after the next login
        activity.onBackPressed()
        TestApp.idle()
        openFromMore(activity, "Log out")
        // The positive button confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // "Agree" is shown when the login flow starts over; TestApp.onboard then walks through it.
        awaitText(root, "Agree")
        TestApp.onboard(root)
        val database = Database(activity)
        // Waits until the one session given back by the service is stored locally and no request
        // is queued, so the link below sees the conversation as played.
        await { database.count("ChatbotSessions", null) == 1 && activity.model.requests.isEmpty() }
        // c-welcome was played; c-past and c-future lie outside their windows
        openFromMore(activity, "Ask Eve")
        // A folder on top, and not a ContainerChatbotChat, is what this test takes as the link
        // opening nothing.
        assertTrue(activity.model.stack.peek() is ContainerFolder)
    }

    @Test
    fun withoutAConfirmedBotUserTheChatbotLinkOpensNothing() {
        val activity = TestApp.startAtHome()
        // The test clears isConfirmed on user 5 and raises its modifiedOn, so the edit comes
        // across as a change on the next refresh.
        TestApp.service.data.users[5]!!.apply { isConfirmed = false; modifiedOn += 60 }
        resume(activity)
        val database = Database(activity)
        // Counts the confirmed users with roleId 8, the bot user by this test's name; zero means
        // the refresh removed or updated that user locally.
        await { database.count("Users", Database.QueryBuilder().where(8, "roleId").where(true, "isConfirmed")) == 0 }
        openFromMore(activity, "Ask Eve")
        assertTrue(activity.model.stack.peek() is ContainerFolder)
    }

    @Test
    fun aPushThroughTheStandInShowsANotificationWhoseTapOpensTheAppWithItsValues() {
        val context = RuntimeEnvironment.getApplication()
        for (n in 1..2) {
            // deliver is expected to accept each message and start a service; its intent is then
            // used to build and start PushMessagingService with start ids 1 and 2.
            assertTrue(FirebaseMessaging.deliver(context, mapOf("title" to "Eve $n", "text" to "Message $n", "identifier" to "m-$n")))
            Robolectric.buildService(PushMessagingService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, n)
        }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).activeNotifications
        // Two distinct ids mean the second message did not replace the first notification.
        assertEquals(2, notifications.map { it.id }.distinct().size)
        // The test takes the notification with the higher id as the one for the second message.
        val last = notifications.maxBy { it.id }.notification
        assertEquals("Eve 2", last.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Message 2", last.extras.getString(Notification.EXTRA_TEXT))
        // Sending the content intent does what a tap on the notification does.
        last.contentIntent.send()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("m-2", opened.getStringExtra("identifier"))
        // Only the identifier is expected to reach the activity; title and text are left out of
        // the intent.
        assertTrue(opened.getStringExtra("title") == null && opened.getStringExtra("text") == null)
        // the older notification still opens with its own values
        notifications.minBy { it.id }.notification.contentIntent.send()
        assertEquals("m-1", shadowOf(context).nextStartedActivity.getStringExtra("identifier"))
    }

    @Test
    fun trackingsGoOutAtFiveOrWhenForcedAndAcknowledgedOnesAreRemoved() {
        val activity = TestApp.startAtHome()
        val database = Database(activity)
        val sent = TestApp.service.trackings
        // Settled means that no tracking request is left on the model's queue.
        fun settled() = activity.model.requests.none { it is RequestTracking }
        // a resume forces out what is stored, its own event too (the first start sent one already)
        resume(activity)
        await { settled() && database.count("Trackings", null) == 0 }
        // JSON numbers arrive as Double, hence 4.0; the count of 2 is one event from the first
        // start and one from this resume.
        assertEquals(2, sent.count { it["Action"] == 4.0 && it["Data"] == "applicationDidBecomeActive" })
        // the login's event (the project chosen) went out with its action
        assertEquals(1, sent.count { it["Action"] == 2.0 })
        // four screens shown are kept, the fifth sends all five
        activity.model.navigation.tabs.first { it.title == "More" }.runCommand!!.execute(null, false)
        TestApp.idle()
        val before = sent.size
        openFromMore(activity, "Speakers")
        activity.onBackPressed()
        TestApp.idle()
        openFromMore(activity, "Speakers")
        TestApp.idle()
        assertEquals(4, database.count("Trackings", null))
        assertTrue(settled())
        assertEquals(before, sent.size)
        activity.onBackPressed()
        await { settled() && database.count("Trackings", null) == 0 }
        // drop(before) keeps only this batch, in the order the screens were shown.
        assertEquals(listOf("more", "speakers", "more", "speakers", "more"), sent.drop(before).map { it["TargetIdentifier"] })
        // a PDF and a scan force a send
        openFromMore(activity, "Visitor guide")
        // Opening the PDF is expected to send at once, with action 6 and the guide's identifier.
        await { settled() && held { trackings.any { it["Action"] == 6.0 && it["TargetIdentifier"] == "guide" } } }
        activity.onBackPressed()
        openFromMore(activity, "Scan")
        // The scanner's result command takes the scanned text; it returns true when the code is
        // known.
        assertTrue((activity.model.stack.peek() as ContainerScanner).result!!.execute("SPEAKERS-DESK", false))
        await { settled() && held { trackings.any { it["Action"] == 5.0 && it["TargetIdentifier"] == "SPEAKERS-DESK" } } }
        // the speakers shown by the scan wait for the next send
        TestApp.idle()
        // The speakers screen that the scan opened is shown after the forced send, so it is the
        // one tracking left in the table.
        assertEquals(listOf("speakers"), database.query("Trackings", null).map { it.getAsString("target") })
    }
}
