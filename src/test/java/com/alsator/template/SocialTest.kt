/*
 * Checks the social screens of a logged-in user under Robolectric: agenda, attendees and speakers,
 * contacts, messages, the feed and likes. Every test first sets activity from TestApp.startAtHome.
 * It opens screens by title through open, puts data straight into the stub service under its lock,
 * and calls refresh (pause and resume) to pull that data in. Waiting until model.requests is empty
 * makes sure queued requests have reached the service before its state or a refreshed list is
 * checked.
 */
package com.alsator.template

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.test.platform.app.InstrumentationRegistry
import app.container.Container
import app.parser.ContainerParser
import app.style.IconFont
import com.alsator.template.TestApp.await
import com.alsator.template.TestApp.awaitText
import com.alsator.template.TestApp.fields
import com.alsator.template.TestApp.tap
import com.alsator.template.TestApp.texts
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerMessageEdit
import com.alsator.template.valueObjects.RequestContacts
import com.alsator.template.valueObjects.RequestLikes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import service.EventsService

/** Agenda, attendees, contacts, messages, feed and likes, from the home screen of a logged-in user. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    /**
     * TestApp.finish runs after every test, pass or fail.
     */
    @After
    fun finish() = TestApp.finish()

    /**
     * Each test must assign this before using root or model; those getters read it on every
     * access.
     */
    private lateinit var activity: MainActivity
    private val root get() = activity.window.decorView
    private val model get() = activity.model
    private val service get() = TestApp.service

    /** Runs a tab or a content element by its title, as tapping it does. */
    private fun open(title: String) {
        // Searches the navigation tabs first, then every Container the parser finds in the current
        // language. first throws if no title matches, and the assertion fails with the title as
        // its message when the command reports false.
        val all = model.navigation.tabs + ContainerParser.findAll(model.language!!, Container::class.java)
        assertTrue(title, all.first { it.title == title }.runCommand!!.execute(null, false))
        TestApp.idle()
    }

    /**
     * Icon buttons show a font glyph, so tapping an icon means tapping its glyph text.
     */
    private fun glyph(icon: IconFont.Icon) = IconFont.IconLookup.getIconGlyph(icon)

    /**
     * True only when every given text is on screen; their order is not checked.
     */
    private fun shows(vararg text: String) = texts(root).containsAll(text.toList())

    private fun back() {
        @Suppress("DEPRECATION") activity.onBackPressed()
        TestApp.idle()
    }

    /** The app goes to the background and comes back, which refreshes its data. */
    private fun refresh() = InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(activity)
        callActivityOnResume(activity)
    }

    /**
     * Focuses and fills the first editable field on screen, which is the search box or the message
     * text on the screens used here.
     */
    private fun type(text: String) = fields(root)[0].run { requestFocus(); setText(text) }

    /**
     * Reads the service's pick for a session in agenda [1, 1]; null when the session has no pick
     * at all.
     */
    private fun pick(session: String) = service.agendas[listOf(1, 1)]?.get(session)?.isInAgenda

    /** A message stored in the stand-in (which answers under its own lock). */
    private fun message(id: String, from: Int, to: Int, text: String, sentOn: Double) = synchronized(service) {
        service.messages.add(linkedMapOf("ClassName" to "ResponseMessage", "Identifier" to id, "SenderId" to from,
            "RecipientId" to to, "Text" to text, "SentOn" to sentOn, "ProjectId" to 1))
    }

    /** The titles of the rows listed by the container on top. */
    private fun rows() = (model.stack.peek() as ContainerList).containers.map { it.title }

    @Test
    fun agendaListsSessionsAndAddRemoveReachTheServiceAndSurviveARefresh() {
        activity = TestApp.startAtHome()
        open("Program")
        awaitText(root, "Opening keynote")
        assertTrue(texts(root).toString(), shows("9:00 AM", "1:00:00", "Opening keynote", "Clara Vogt", "Hall A"))
        tap(root, "Opening keynote")
        awaitText(root, "Where design goes next.")
        tap(root, "Add to my agenda")
        assertTrue(shows("Remove from my agenda"))
        assertFalse(shows("Add to my agenda"))
        await { pick("s-keynote") == true && model.requests.isEmpty() }
        tap(root, "Remove from my agenda")
        assertTrue(shows("Add to my agenda"))
        await { pick("s-keynote") == false && model.requests.isEmpty() }
        tap(root, "Add to my agenda")
        await { pick("s-keynote") == true && model.requests.isEmpty() }
        // picked on another device: the refresh brings it
        synchronized(service) { service.agendas[listOf(1, 1)]!!["s-prototyping"] = EventsService.AgendaPick(true, 1.0) }
        refresh()
        await { model.requests.isEmpty() }
        open("My agenda")
        await { rows() == listOf("Opening keynote", "Workshop: Prototyping") }
    }

    @Test
    fun agendaLinkShowsEmptyTextAndSessionWithoutAgendaOffersNoButton() {
        activity = TestApp.startAtHome()
        open("My agenda")
        awaitText(root, "There are no sessions in your agenda yet.")
        open("Program")
        val program = model.stack.peek()!!
        // Runs the list's select command with the Lunch row, as tapping that row would.
        program.selectCommand!!.execute((program as ContainerList).containers.first { it.title == "Lunch" }, false)
        TestApp.idle()
        awaitText(root, "Lunch is served in the foyer.")
        assertFalse(shows("Add to my agenda"))
        assertFalse(shows("Remove from my agenda"))
    }

    @Test
    fun attendeesFromServiceSortedByLastNameSearchableAndOpenUserPages() {
        activity = TestApp.startAtHome()
        open("Attendees")
        awaitText(root, "Dora Adler")
        val names = listOf("Dora Adler", "Anna Berger", "Ben Keller", "Clara Vogt", "Emil Unger")
        assertEquals(names.take(4), texts(root).filter { it in names })
        type("kel")
        await { texts(root).filter { it in names } == listOf("Ben Keller") }
        tap(root, "Ben Keller")
        awaitText(root, "ben@example.org")
        assertTrue(shows("Ben Keller", "Add contact"))
        open("Speakers")
        tap(root, "Clara Vogt")
        awaitText(root, "clara.vogt")
        // The speaker page shows a title line and an affiliation line as one text joined by a line
        // break.
        assertTrue(shows("Professor\nUniversity of Hamburg"))
    }

    @Test
    fun addContactIsConfirmedSentOnceNotForOneselfAndContactsListsConfirmed() {
        activity = TestApp.startAtHome()
        open("My contacts")
        awaitText(root, "You have no contacts yet.")
        open("Attendees")
        tap(root, "Anna Berger")
        awaitText(root, "anna@example.org")
        assertFalse(shows("Add contact"))
        back()
        tap(root, "Ben Keller")
        tap(root, "Add contact")
        assertEquals("Your contact request has been sent.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        await { listOf(1, 1, 2) in service.contactRequests && model.requests.none { it is RequestContacts } }
        assertFalse(shows("Add contact"))
        // Ben accepts; Emil, unconfirmed, is not listed
        synchronized(service) {
            service.contactRequests.clear()
            // Ben appears in both directions, 1 to 2 and 2 to 1, while Emil appears only as 1 to
            // 9, so only Ben is listed.
            service.contacts.addAll(listOf(listOf(1, 1, 2), listOf(1, 2, 1), listOf(1, 1, 9)))
        }
        refresh()
        await { model.requests.isEmpty() }
        open("My contacts")
        awaitText(root, "Ben Keller")
        assertFalse(shows("Emil Unger"))
    }

    @Test
    fun inboxListsChatsNewestFirstStartsChatsAndOpensSenders() {
        activity = TestApp.startAtHome()
        message("m1", 2, 1, "Hi Anna", 1749700000.0)
        message("m2", 1, 2, "Hi Ben", 1749710000.0)
        message("m3", 9, 1, "Hello from Emil", 1749720000.0)
        open("Messages")
        awaitText(root, "Emil Unger")
        assertEquals(listOf("Emil Unger", "Ben Keller"), texts(root).filter { it == "Emil Unger" || it == "Ben Keller" })
        tap(root, "Emil Unger")
        awaitText(root, "Hello from Emil")
        tap(root, "Emil Unger")
        awaitText(root, "emil@example.org")
        assertFalse(shows("Add contact"))
        open("Messages")
        tap(root, glyph(IconFont.Icon.CommentPlus))
        awaitText(root, "Ben Keller")
        // Ben allows messages; Dora and Clara do not, and I am left out
        assertEquals(listOf(2), (model.stack.peek() as ContainerList).containers.map { it.id })
        tap(root, "Ben Keller")
        awaitText(root, "Hi Ben")
        assertEquals(listOf("Hi Ben", "Hi Anna"), texts(root).filter { it.startsWith("Hi ") })
    }

    @Test
    fun messageWithTextOrPhotoIsSentShownAndDeletedButNotWhenEmpty() {
        activity = TestApp.startAtHome()
        message("m1", 2, 1, "Hi Anna", 1749700000.0)
        open("Messages")
        awaitText(root, "Ben Keller")
        tap(root, "Ben Keller")
        awaitText(root, "Hi Anna")
        tap(root, glyph(IconFont.Icon.Edit))
        tap(root, glyph(IconFont.Icon.PaperPlaneTop))
        // nothing to send: the edit screen stays
        TestApp.idle(1000)
        assertTrue(model.stack.peek() is ContainerMessageEdit)
        assertEquals(1, service.messages.size)
        type("See you at the keynote")
        tap(root, glyph(IconFont.Icon.PaperPlaneTop))
        await { model.stack.peek() !is ContainerMessageEdit }
        awaitText(root, "See you at the keynote")
        assertTrue(service.messages.any { it["Text"] == "See you at the keynote" && it["RecipientId"] == 2 })

        tap(root, glyph(IconFont.Icon.Edit))
        type("A photo")
        tap(root, "Camera")
        // The camera result brings an 8 by 6 bitmap in the "data" extra. The message sent next
        // must reach the service with both its text and a photo.
        val camera = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)))
        tap(root, glyph(IconFont.Icon.PaperPlaneTop))
        await { service.messages.any { it["Text"] == "A photo" && it["Photo"] != null } }
        await { model.stack.peek() !is ContainerMessageEdit }
        awaitText(root, "A photo")

        // Tapping the sent message offers Delete; once the service no longer has it, the chat
        // shows only the earlier message.
        tap(root, "A photo")
        tap(root, "Delete")
        await { service.messages.none { it["Text"] == "A photo" } }
        awaitText(root, "See you at the keynote")
        assertFalse(shows("A photo"))
    }

    /** The like count shown beside a post. */
    private fun likes(post: String) = texts(root).let { it[it.indexOf(post) + 2] }

    @Test
    fun feedListsPostsAndLikesAreCountedSentAndListed() {
        activity = TestApp.startAtHome()
        message("p1", 4, 4, "Doors open at 8", 1749700000.0)
        message("p2", 4, 4, "Keynote moved to Hall B", 1749710000.0)
        synchronized(service) { service.likes[1] = linkedMapOf("p1" to linkedMapOf(2 to 500.0)) }
        refresh()
        open("My likes")
        awaitText(root, "You have not liked anything yet.")
        open("Feed")
        awaitText(root, "Doors open at 8")
        val feed = texts(root)
        assertTrue(feed.indexOf("Keynote moved to Hall B") < feed.indexOf("Doors open at 8"))
        assertEquals(listOf("0", "1"), listOf(likes("Keynote moved to Hall B"), likes("Doors open at 8")))
        tap(root, glyph(IconFont.Icon.Heart))
        assertEquals("1", likes("Keynote moved to Hall B"))
        await { service.likes[1]!!["p2"]?.containsKey(1) == true }
        open("My likes")
        awaitText(root, "Keynote moved to Hall B")
        assertFalse(shows("Doors open at 8"))
        back()
        // A toggle made while a likes request is still queued waits for the next refresh.
        await { model.requests.none { it is RequestLikes } }
        // The filled heart removes the like: the count drops to 0 at once, and the service's like
        // map for p2 ends up empty.
        tap(root, glyph(IconFont.Icon.HeartFull))
        assertEquals("0", likes("Keynote moved to Hall B"))
        await { service.likes[1]!!["p2"]?.isEmpty() == true }
    }
}
