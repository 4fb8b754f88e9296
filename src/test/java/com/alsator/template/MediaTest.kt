/*
 * Tests files and camera-driven screens: downloads and asset files, scaled copies, sharing through
 * the FileProvider, the pictures list, the photobooth, both scanners and the profile photo upload.
 * Screens open through run, which finds a content container by identifier and runs it through the
 * navigation's runCommand. Camera input comes from CameraStandIn.deliver, after which views and
 * shownImages inspect the last template's visible views. fetch builds a ContainerFile the way the
 * screens do and runs its open and add commands, after which tests await its fileState or
 * localFile.
 */
package com.alsator.template

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.data.AppGlobals
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import app.camera.CameraStandIn
import app.container.Container
import app.parser.ContainerParser
import app.session.BaseSessionView
import app.style.IconFont
import app.widget.FileView
import com.alsator.template.TestApp.await
import com.alsator.template.TestApp.awaitText
import com.alsator.template.TestApp.idle
import com.alsator.template.TestApp.service
import com.alsator.template.TestApp.tap
import com.alsator.template.TestApp.texts
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import com.alsator.template.valueObjects.ContainerPictures
import com.alsator.template.valueObjects.ContainerWebsite
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import service.Resource
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private lateinit var activity: MainActivity
    private val root get() = activity.window.decorView
    /**
     * The top of the navigation stack; !! throws when the stack is empty.
     */
    private val top get() = activity.model.stack.peek()!!

    /** FileProvider keeps the files folder of the first test's app; each test has its own. */
    @Before
    fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @After
    fun finish() = TestApp.finish()

    /** Runs the content container [identifier] as a tapped row or link would. */
    private fun run(identifier: String) {
        // Searches the whole language tree; first throws when no container has that identifier.
        val item = ContainerParser.findAll(activity.model.language!!, Container::class.java).first { it.identifier == identifier }
        // execute returns true when the navigation ran the container.
        assertTrue(activity.model.navigation.runCommand!!.execute(item, false))
        idle()
    }

    /** The visible views, depth first. */
    private fun views(view: View = activity.navigationView.templates.last()): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Counts file views whose image view holds a drawable, that is, images actually shown.
     */
    private fun shownImages() = views().count { it is FileView && it.imageView.drawable != null }

    /** A file of the content, fetched as the screens fetch theirs. */
    private fun fetch(name: String, width: Int? = null) = activity.controller.createItem(ContainerFile()).also {
        // The fields are set before the commands run; length is the width wanted, and null asks
        // for the file as it is.
        it.fileName = name
        it.fileState = 3
        it.length = width
        it.openCommand!!.execute(false, false)
        it.addCommand!!.execute(false, false)
    }

    /**
     * An 8×6 PNG of one colour, as bytes.
     */
    private fun png(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun qr(text: String): Bitmap {
        // A 200×200 module matrix; each pixel is black where the matrix is set and white
        // elsewhere.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { b ->
            for (x in 0 until 200) for (y in 0 until 200) b.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    @Test
    fun filesAreDownloadedOrTakenFromAssetsScaledAndShared() {
        activity = TestApp.startAtHome()
        val banner = "d655d8d270979f24dffad2f13d32d0de15ac39d2.png"
        // the home's banner is not cached: it comes from the service and shows
        await { File(AppGlobals.filesDirectory, banner).exists() && shownImages() > 0 }
        // a frame shipped in assets/files is there at once (the service does not have it)
        val frame = fetch("82af86b3adafaa3eefc57db3ad5e38f1d9721e06.png")
        assertTrue(frame.localFile!!.exists())
        // an image asked at a width gets a copy of that width
        val scaled = fetch(banner, 32)
        // The scaled copy gets the width as suffix, such as banner.png.32, and is 32 pixels wide.
        await { scaled.localFile?.name == "$banner.32" && scaled.fileState == 3 }
        assertEquals(32, BitmapFactory.decodeFile(scaled.localFile!!.path).width)
        // opening shares it through the FileProvider
        assertTrue(scaled.command!!.execute(null, false))
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/png", intent.type)
        // The shared URI is the provider's shares path plus the file name.
        assertEquals(Uri.parse("content://com.dgtl.events.provider/shares/$banner"), intent.getParcelableExtra(Intent.EXTRA_STREAM))
        // a local file opened for viewing is the intent's data
        assertTrue(activity.controller.handlers[0].openUri(Uri.fromFile(frame.localFile), false, false))
        val view = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
        assertEquals(Uri.parse("content://com.dgtl.events.provider/shares/${frame.fileName}"), view.data)
    }

    @Test
    fun aFailedDownloadIsMarkedAndALaterOneTriesAgain() {
        activity = TestApp.startAtHome()
        // a temp file left by an earlier run is not taken for the download
        File(AppGlobals.filesDirectory, "0123456789abcdef.png.download").writeBytes(png(Color.RED))
        val missing = fetch("0123456789abcdef.png")
        // The test awaits state 4 as the mark of a failed download.
        await { missing.fileState == 4 }
        assertFalse(File(AppGlobals.filesDirectory, "0123456789abcdef.png").exists())
        // Now the service holds the file, with blue content.
        service.uploads["0123456789abcdef.png"] = Resource("0123456789abcdef", "png", png(Color.BLUE), 1, 1000.0)
        // of two files waiting on the name, one goes away before the download ends
        val dropped = fetch("0123456789abcdef.png")
        val again = fetch("0123456789abcdef.png")
        // Removing one waiting file before the download ends must not stop the other from getting
        // it.
        dropped.removeCommand!!.execute(false, false)
        await { again.localFile?.exists() == true }
    }

    @Test
    fun picturesAreListedByDateAndOpenInTheSlider() {
        activity = TestApp.startAtHome()
        // an older picture of anna's besides the project's one
        val old = Resource.of(png(Color.RED), "old.png", 1, 1000.0)
        service.uploads[old.name] = old
        // the app comes back to the front and fetches the pictures again
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
        run("l-pictures")
        val pictures = top as ContainerPictures
        await { pictures.items.size == 2 && shownImages() == 2 }
        // The older upload comes first, then the project's picture.
        assertEquals(listOf(old.name, "d55c74cd4ecc1c6899874b63f28de807a84b6068.png"), pictures.items.map { it.file!!.fileName })
        // Tapping the second picture opens the slider at "2/2".
        views().filterIsInstance<BaseSessionView>()[1].performClick()
        idle()
        awaitText(root, "2/2")
        assertEquals("Pictures", top.title)
    }

    @Test
    fun photoboothShowsShuffledFramesAndSharesThePhoto() {
        activity = TestApp.startAtHome()
        val frames = activity.model.language!!.photobooth!!.images
        // Opens the photobooth eight times and records the frame order of each run.
        val orders = (1..8).map { _ ->
            run("l-moments")
            (top as ContainerPhotobooth).images.map { it.identifier }
        }
        assertEquals(listOf("frame-red", "frame-green", "frame-blue"), frames.map { it.identifier })
        assertTrue(orders.all { it.size == 3 && it.toSet() == frames.map { f -> f.identifier }.toSet() })
        // With a uniform shuffle of three frames, eight equal orders would have a chance of
        // (1/6)^7, about 1 in 280,000.
        assertTrue(orders.toSet().size > 1)
        // the camera's picture shows with the frame over it; the photo is what the camera sees
        CameraStandIn.deliver(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.YELLOW) })
        idle()
        // Two images show: the camera picture and the frame over it.
        assertEquals(2, views().count { it is ImageView && it.drawable != null })
        tap(root, IconFont.IconLookup.getIconGlyph(IconFont.Icon.Camera))
        val photo = BitmapFactory.decodeFile((top as ContainerPhotoboothShare).file!!.thumbnailFile!!.path)
        // The centre pixel (40, 30) of the 80×60 camera picture must stay yellow in the photo.
        assertEquals(Color.YELLOW, photo.getPixel(40, 30))
        tap(root, IconFont.IconLookup.getIconGlyph(IconFont.Icon.PaperPlaneTop))
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertTrue(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://com.dgtl.events.provider/shares/"))
    }

    @Test
    fun scannerOpensAddressesAndContainersAndRefusesOtherText() {
        activity = TestApp.startAtHome()
        run("l-scan")
        // Text that is neither a URL nor a known code leaves the scanner on top.
        CameraStandIn.deliver(qr("nothing known"))
        idle()
        assertEquals("Scan", top.title)
        CameraStandIn.deliver(qr("https://events.example/map"))
        await { top is ContainerWebsite }
        assertEquals("https://events.example/map", (top as ContainerWebsite).url)
        activity.onBackPressed()
        idle()
        CameraStandIn.deliver(qr("SPEAKERS-DESK"))
        // The code opens the speakers container and is tracked with action 5, while the unknown
        // text is never tracked.
        await { top.identifier == "speakers" }
        await { service.trackings.any { it["Action"] == 5.0 && it["TargetIdentifier"] == "SPEAKERS-DESK" } }
        assertFalse(service.trackings.any { it["TargetIdentifier"] == "nothing known" })
    }

    @Test
    fun sellerScannerOpensTheSellerPage() {
        activity = TestApp.startAtHome()
        run("l-seller")
        CameraStandIn.deliver(qr("order 42"))
        idle()
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The scanned text goes into the scan query, with the space encoded as +.
        assertEquals("https://events.example/Seller?scan=order+42", intent.dataString)
    }

    @Test
    fun profilePhotoIsUploadedAndServedBack() {
        // Starts with no user, so the terms are agreed twice before logging in.
        activity = TestApp.start().get()
        tap(root, "Agree")
        tap(root, "Agree")
        // The first two fields are the e-mail and the password.
        TestApp.fields(root).let { it[0].setText("anna@example.org"); it[1].setText("anna-2025") }
        tap(root, "Log in")
        awaitText(root, "Start")
        tap(root, "Start")
        tap(root, "Skip")
        awaitText(root, "Save")
        // the photo is picked from the gallery
        views().first { it is FileView }.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val bytes = png(Color.GREEN)
        val picked = Uri.parse("content://gallery/photo/1")
        // Registers the bytes under the picked URI so the app can read them, then delivers the
        // gallery result.
        shadowOf(activity.contentResolver).registerInputStream(picked, bytes.inputStream())
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        tap(root, "Save")
        await { service.data.users[1]!!.photo != null }
        val name = service.data.users[1]!!.photo!!
        // The upload must hold exactly the picked bytes.
        assertTrue(service.uploads[name]!!.bytes.contentEquals(bytes))
        // the app's copy is gone: the service hands it back
        assertTrue(File(AppGlobals.filesDirectory, name).delete())
        val photo = fetch(name)
        await { photo.localFile?.exists() == true }
        assertTrue(photo.localFile!!.readBytes().contentEquals(bytes))
    }
}
