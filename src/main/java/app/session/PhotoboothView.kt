/*
 * The camera preview fills the view, and the current frame image is drawn over it with the same
 * stretch scaling. A centered bar at the bottom holds the previous, camera and next buttons. Every
 * frame file is listened to and opened in initViews, added in loadData and released in unload, and
 * any change to one reposts showFrame. The camera opens on resume and closes on pause, with
 * preview frames posted to the main thread. index picks the current frame from frameFiles and
 * wraps at both ends; taking a photo draws that frame onto the picture and passes the JPEG to
 * shareCommand.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.camera.CameraStandIn
import app.container.Container
import app.style.IconFont
import app.widget.Bounds
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerPhotobooth
import java.beans.PropertyChangeListener
import java.io.File

/**
 * The photobooth: the camera with one of the photobooth's frames laid over it. The arrows change
 * the frame; the camera button takes the photo, frame included, and hands its file to the share
 * command.
 */
@SuppressLint("ViewConstructor")
class PhotoboothView(container: Container, frame: Bounds, context: Context) :
    BaseTemplate(container, frame, context), CameraStandIn.FrameListener {

    lateinit var previewView: ImageView
    lateinit var frameView: ImageView
    lateinit var previousButton: Button
    lateinit var photoButton: Button
    lateinit var nextButton: Button
    lateinit var fileListener: PropertyChangeListener
    /** The frame shown, an index into the photobooth's images. */
    var index = 0

    override fun initViews() {
        super.initViews()
        val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
        previewView = ImageView(context)
        previewView.scaleType = ImageView.ScaleType.FIT_XY
        addView(previewView, FrameLayout.LayoutParams(matchParent, matchParent))
        frameView = ImageView(context)
        frameView.scaleType = ImageView.ScaleType.FIT_XY
        addView(frameView, FrameLayout.LayoutParams(matchParent, matchParent))
        val bar = LinearLayout(context)
        bar.gravity = Gravity.CENTER
        previousButton = iconButton(bar, IconFont.Icon.ChevronLeft)
        photoButton = iconButton(bar, IconFont.Icon.Camera)
        nextButton = iconButton(bar, IconFont.Icon.ChevronRight)
        addView(bar, FrameLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // the frames are fetched by their handlers while the screen is on the stack
        fileListener = PropertyChangeListener { post { showFrame() } }
        // frameFiles is rebuilt from the container on each call, so the files listened to here are
        // those present at initViews.
        for (file in frameFiles()) {
            file.addPropertyChangeListener(fileListener)
            file.openCommand?.execute(false, false)
        }
    }

    fun iconButton(bar: LinearLayout, icon: IconFont.Icon): Button {
        val button = Button(context)
        button.typeface = IconFont.IconLookup.getIconTypeface(icon)
        button.text = IconFont.IconLookup.getIconGlyph(icon)
        button.setOnClickListener(this)
        bar.addView(button)
        return button
    }

    /**
     * Uses each image's file, or its previewFile if there is none; images with neither are
     * dropped, so index counts only the remaining ones.
     */
    fun frameFiles(): List<ContainerFile> = (container as ContainerPhotobooth).images.mapNotNull { it.file ?: it.previewFile }

    override fun loadData() {
        super.loadData()
        for (file in frameFiles()) file.addCommand?.execute(false, false)
        showFrame()
    }

    fun showFrame() {
        // getOrNull covers an index past the end, for example when the list is empty, by showing
        // no frame.
        val local = frameFiles().getOrNull(index)?.localFile
        frameView.setImageBitmap(if (local != null && local.exists()) BitmapFactory.decodeFile(local.absolutePath) else null)
        // The arrows are hidden when there are zero frames or one.
        val several = frameFiles().size > 1
        previousButton.visibility = if (several) View.VISIBLE else View.GONE
        nextButton.visibility = if (several) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        CameraStandIn.open(this)
    }

    override fun onPause() {
        // The camera is closed before super.onPause, the reverse of onResume, which opens it after
        // super.
        CameraStandIn.close(this)
        super.onPause()
    }

    override fun onFrame(frame: Bitmap) {
        post { previewView.setImageBitmap(frame) }
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        val count = frameFiles().size
        when {
            view === photoButton -> takePhoto()
            // With no frames, the arrows return before showFrame. This check also keeps the modulo
            // below from dividing by zero.
            count == 0 -> return
            // Adding count before subtracting keeps the result non-negative: with 3 frames,
            // previous from 0 gives (0+3-1)%3 = 2, and next from 2 gives (2+1)%3 = 0.
            view === previousButton -> index = (index + count - 1) % count
            view === nextButton -> index = (index + 1) % count
        }
        showFrame()
    }

    /** Takes the picture, draws the frame over it and hands the saved JPEG to the share command. */
    fun takePhoto() {
        val photo = CameraStandIn.takePicture()
        val local = frameFiles().getOrNull(index)?.localFile
        val overlay = if (local != null && local.exists()) BitmapFactory.decodeFile(local.absolutePath) else null
        // The frame is stretched over the whole photo: a 400x300 overlay on a 1600x1200 photo is
        // scaled to cover 0..1600 by 0..1200.
        if (overlay != null) Canvas(photo).drawBitmap(overlay, null, Rect(0, 0, photo.width, photo.height), null)
        // The millisecond timestamp in the name gives each photo its own file in the cache
        // directory.
        val file = File(context.cacheDir, "photobooth_${System.currentTimeMillis()}.jpg")
        // Compressed as JPEG at quality 90; use closes the stream once the data is written.
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        (container as ContainerPhotobooth).shareCommand?.execute(file, false)
    }

    override fun unload() {
        super.unload()
        for (file in frameFiles()) {
            file.removePropertyChangeListener(fileListener)
            file.releaseCommand?.execute(false, false)
        }
    }
}
