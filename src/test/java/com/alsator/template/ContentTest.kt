/*
 * Checks the content that the app loads from TestApp.service: package download and replacement,
 * language and category choice, tabs, the opening of each kind of container, and the dashboard.
 * serve copies the sample service folder into a temp folder, edits project 1's data.xml and points
 * the service at the copy. refresh then pauses and resumes the activity so that the app asks
 * again, and awaitText waits for the change to show. Each test stores its activity in the lateinit
 * field that root, model and anna read, and finish deletes every served copy after TestApp.finish.
 */
package com.alsator.template

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.test.platform.app.InstrumentationRegistry
import app.controller.ProjectPresenter
import app.session.PdfTemplate
import app.session.TicketTemplate
import com.alsator.template.TestApp.await
import com.alsator.template.TestApp.awaitText
import com.alsator.template.TestApp.fields
import com.alsator.template.TestApp.tap
import com.alsator.template.TestApp.texts
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerSessions
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import service.ServiceData
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.nio.file.Files

/** Content from the stand-in: download, load, home and tabs, opening containers, dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ContentTest {
    /**
     * Set by each test first; reading root or model before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    private val root get() = activity.window.decorView
    private val model get() = activity.model
    /**
     * Read anew on each use, so after serve swaps the data it gives user 1 of the new copy.
     */
    private val anna get() = TestApp.service.data.users[1]!!

    /**
     * Temp folders made by serve, deleted in finish once the app is done with them.
     */
    private val served = ArrayList<File>()

    @After
    fun finish() {
        TestApp.finish()
        served.forEach { it.deleteRecursively() }
    }

    /** Serves the sample with project 1's data.xml edited (a new package); the app sees it on its next refresh. */
    private fun serve(edit: (String) -> String) {
        // A fresh temp folder on each call, recorded so that finish can remove it.
        val dir = Files.createTempDirectory("content").toFile().also { served.add(it) }
        File("stubs/service/sample").copyRecursively(dir)
        // edit gets the whole file text, and its result overwrites the file.
        File(dir, "projects/1/data.xml").let { it.writeText(edit(it.readText())) }
        // Swapping data changes what the service answers; the app sees it only on its next
        // request, hence the refresh after each serve.
        TestApp.service.data = ServiceData(dir)
    }

    private fun refresh() = InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }

    private fun tab(title: String) {
        // tabButtons follow the order of model.navigation.tabs; indexOfFirst gives -1 for an
        // unknown title, which makes the lookup fail.
        activity.navigationView.tabButtons[model.navigation.tabs.indexOfFirst { it.title == title }].performClick()
        TestApp.idle()
    }

    private fun back() {
        activity.onBackPressed()
        TestApp.idle()
    }

    /** The texts shown, without icon glyphs. */
    private fun words(view: View) = texts(view).filter { it[0].code !in 0xE000..0xF8FF }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null.
     */
    private fun <T : View> find(view: View, cls: Class<T>): T? = if (cls.isInstance(view)) cls.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) } }

    /**
     * Each call takes the next intent that Robolectric recorded as started, and gives null when
     * none is left.
     */
    private fun started(): Intent = shadowOf(activity.application).nextStartedActivity

    @Test
    fun packageIsDownloadedWhenNewSwitchedToWhenHeldAndReplacedWhenChanged() {
        activity = TestApp.startAtHome()
        val dir = model.project.projectDirectory
        // The package is unpacked into a folder named by the project's timestamp.
        val first = File(dir, TestApp.service.data.projects[1]!!.timestamp)
        assertTrue(File(first, "data.xml").exists())
        // Only the unpacked folder is expected; no data.zip stays in the project directory.
        assertFalse(File(dir, "data.zip").exists())
        assertTrue(texts(root).contains("Welcome, Anna!"))

        serve { it.replace("Welcome, {metadata_1}!", "Hello again, {metadata_1}!") }
        refresh()
        awaitText(root, "Hello again, Anna!")
        // The changed package replaces the earlier folder, which must be gone.
        assertFalse(first.exists())
        // a value holding its own placeholder is put in once
        model.user.putMetadata(1, "Anna {metadata_1}")
        val presenter = activity.controller.handlers.first { it is ProjectPresenter }
        // The call runs on another thread and waits at most five seconds, so it never runs on the
        // main thread and cannot hang the test.
        assertEquals("Anna {metadata_1} Berger", Executors.newSingleThreadExecutor()
            .submit(Callable { presenter.replaceMetadataPlaceholders("{metadata_1} {metadata_2}") }).get(5, TimeUnit.SECONDS))

        // after logging out and in again the held package is used as it is
        val held = File(dir, TestApp.service.data.projects[1]!!.timestamp)
        // If the package were fetched again, its folder would be replaced and this marker lost, as
        // the first folder was above.
        File(held, "marker").writeText("")
        tab("More")
        tap(root, "Log out")
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        awaitText(root, "Terms of use")
        TestApp.onboard(root)
        awaitText(root, "Hello again, Anna!")
        assertTrue(File(held, "marker").exists())
    }

    @Test
    fun loadTakesTheLanguageKeepsCategoriesUnfoldsGroupsAndResolvesLinks() {
        activity = TestApp.startAtHome()
        // Seventeen link targets: the braced names, the plain folder name "more", and "nothing",
        // which matches no target.
        val links = listOf("{home}", "{agenda}", "{inbox}", "{feed}", "{likes}", "{contacts}", "{pictures}", "{my_photos}",
            "{moments}", "{privacy}", "{logout}", "{qrscan}", "{qrscan_seller}", "{qrcode}", "{chatbot}", "more", "nothing")
        // Adds a German language before English, a group of two texts and two category-limited
        // texts before the image, wraps the dashboard in a group, and adds a Links folder with one
        // link per target.
        serve { xml ->
            xml.replace("<Language Identifier=\"en\"", "<Language Identifier=\"de\" TwoDigitISOCode=\"de\"><Text Text=\"Willkommen\"/></Language>\n<Language Identifier=\"en\"")
                .replace("<Image ", "<Group><Text Text=\"One\"/><Text Text=\"Two\"/></Group><Text Text=\"Press\" Categories=\"staff,press\"/><Text Text=\"Staff\" Categories=\"staff\"/>\n<Image ")
                .replace("<Dashboard ", "<Group><Dashboard ").replace("</Dashboard>", "</Dashboard></Group>")
                .replace("<Folder Identifier=\"more\"", "<Folder Title=\"Links\">" + links.joinToString("") { "<Link Title=\"$it\" TargetName=\"$it\"/>" } + "</Folder>\n<Folder Identifier=\"more\"")
        }
        // Categories are joined by "###"; with vip and press, "Press" (staff,press) matches and
        // "Staff" (staff) does not.
        anna.metadata[9] = "vip###press"
        refresh()
        awaitText(root, "Press")
        // The group unfolds in place, so One and Two follow the welcome text directly.
        assertEquals(listOf("Welcome, Anna!", "One", "Two", "Press"), texts(root).take(4))
        assertFalse(texts(root).contains("Staff"))
        // The German language is passed over because the app's language is English.
        assertFalse(texts(root).contains("Willkommen"))
        // a dashboard inside a group leaves the tree as one outside does
        assertTrue(model.language!!.children.none { it is ContainerDashboard })
        val folder = (model.stack.peek() as ContainerHome).containers.first { it.title == "Links" } as ContainerFolder
        // One target type per link in the order of links; {pictures} and {my_photos} both give 11,
        // and the unmatched "nothing" gives 1.
        assertEquals(listOf(3, 4, 6, 5, 7, 10, 11, 11, 12, 8, 2, 14, 15, 9, 16, 17, 1), folder.containers.map { (it as ContainerLink).targetType })
        // Index 15 is the "more" link, resolved to the node whose LinkName is more.
        assertEquals("more", (folder.containers[15] as ContainerLink).target!!.getAttribute("LinkName"))
        // the navigation node became the tabs, with the sample's icon files
        assertEquals(listOf("Home", "Program", "My agenda", "Feed", "More"), model.navigation.tabs.map { it.title })
        assertTrue(activity.navigationView.tabButtons.all { it.iconView.visibility == View.VISIBLE || it.iconActiveView.visibility == View.VISIBLE })
        assertTrue(activity.navigationView.tabButtons.all { find(it.iconView, ImageView::class.java)!!.drawable != null })

        // no language with the app's code: the first one
        serve { it.replace("<Language Identifier=\"en\" TwoDigitISOCode=\"en\"", "<Language Identifier=\"de\" TwoDigitISOCode=\"de\"><Text Text=\"Willkommen\"/></Language>\n<Language TwoDigitISOCode=\"fr\"") }
        refresh()
        awaitText(root, "Willkommen")
        assertTrue(model.navigation.tabs.isEmpty())
    }

    @Test
    fun homeListsTheContainersTabsOpenAndHighlightShowBadgesAndBackAndUpPop() {
        activity = TestApp.startAtHome()
        val tabs = activity.navigationView.tabButtons
        // words drops the icon glyphs, so the first five are plain texts.
        assertEquals(listOf("Welcome, Anna!", "Two days of talks and workshops on design and technology.", "See the program", "Program", "More"),
            words(root).take(5))
        assertTrue(tabs[0].isSelected)

        tab("Program")
        assertTrue(model.stack.peek() is ContainerSessions)
        assertEquals(listOf(false, true, false, false, false), tabs.map { it.isSelected })
        // The badge is set directly; firing tabsBadges tells the navigation view to redraw tab 3
        // (Feed).
        model.navigation.tabsBadges[model.navigation.tabs[3]] = "2"
        model.navigation.firePropertyChange(null, null, "tabsBadges")
        assertEquals(View.VISIBLE, tabs[3].badgeView.visibility)
        assertTrue(texts(tabs[3]).contains("2"))

        tab("More")
        tap(root, "Speakers")
        assertEquals(4, model.stack.size)
        back()
        assertEquals("More", model.stack.peek()!!.title)
        // Switching tabs rebuilds the stack on top of Home: Program leaves two entries and Home
        // alone leaves one.
        tab("Program")
        assertEquals(2, model.stack.size)
        tab("Home")
        assertEquals(1, model.stack.size)
        assertTrue(tabs[0].isSelected)
        back()
        // Back with only Home left finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun foldersLinksWebsitesPhonesAndPdfsOpen() {
        activity = TestApp.startAtHome()
        tap(root, "See the program")
        assertTrue(model.stack.peek() is ContainerSessions)
        back()
        tap(root, "More")
        awaitText(root, "Attendees")
        assertTrue(texts(root).containsAll(listOf("Speakers", "Event website", "Visitor guide", "Hotline")))

        tap(root, "Event website")
        val web = find(root, WebView::class.java)!!
        // The website URL is expected to carry the user's e-mail URL-encoded (@ as %40), the
        // project and the language.
        assertEquals("http://events.example/summit?u=anna%40example.org&p=summit&l=en&d=2", shadowOf(web).lastLoadedUrl)
        back()

        tap(root, "Hotline")
        // Hotline becomes an ACTION_SENDTO with a tel URI.
        started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("tel://+4940123456", it.dataString) }

        tap(root, "Visitor guide")
        // The PDF screen is the last template the navigation view holds.
        val pdf = activity.navigationView.templates.last() as PdfTemplate
        // The tap below shares the file, so the download has to finish first.
        await { pdf.container.file?.localFile?.exists() == true }
        tap(pdf, "Visitor guide")
        started().let {
            assertEquals(Intent.ACTION_SEND, it.action)
            // The PDF is shared as a content URI, never as a file path.
            assertEquals("content", (it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))!!.scheme)
        }
    }

    @Test
    fun dashboardShowsUserOpensProfileAndTicketOnlyWithQrCode() {
        activity = TestApp.startAtHome()
        tab("More")
        tap(root, "My page")
        assertTrue(model.stack.peek() is ContainerDashboard)
        assertTrue(texts(root).containsAll(listOf("Anna Berger", "Edit profile", "Show ticket")))
        tap(root, "Edit profile")
        assertTrue(model.stack.peek() is ContainerProfile)
        back()

        tap(root, "Show ticket")
        val ticket = activity.navigationView.templates.last() as TicketTemplate
        assertTrue(texts(ticket).containsAll(listOf("Anna Berger", "Design Summit 2025")))
        // The cast assumes a BitmapDrawable and throws on any other drawable.
        val bitmap = (find(ticket, ImageView::class.java)!!.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // zxing reads the ticket's QR code back from its pixels; the expected text is EVT-0001.
        assertEquals("EVT-0001", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text)
        back()
        back()

        // The test ties "Show ticket" to metadata 16; once the refresh has dropped the value
        // locally, only "Edit profile" is left.
        anna.metadata.remove(16)
        refresh()
        await { model.user.getMetadataValue(16) == null }
        tap(root, "My page")
        assertTrue(texts(root).contains("Edit profile"))
        assertFalse(texts(root).contains("Show ticket"))
    }

    @Test
    fun changedCategoriesReloadTheContent() {
        activity = TestApp.startAtHome()
        serve { it.replace("Welcome,", "Hello,").replace("<Image ", "<Text Text=\"Press corner\" Categories=\"press\"/>\n<Image ") }
        refresh()
        awaitText(root, "Hello, Anna!")
        // The new text carries the press category, which Anna lacks until metadata 9 is set below.
        assertFalse(texts(root).contains("Press corner"))
        anna.metadata[9] = "press"
        refresh()
        awaitText(root, "Press corner")
    }
}
