/*
 * Stacks a placeholder glyph under an image view, both filling the frame, and redraws by decoding
 * the file's local copy each time showFile runs. setFile swaps files, detaching from the old one
 * first. configureView must run before setFile or release, since both touch the lateinit views.
 * Property changes from the file only trigger a fresh read from disk.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.style.IconFont
import app.style.Theme
import com.alsator.template.valueObjects.ContainerFile
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

/**
 * Shows the image of a ContainerFile, with an icon placeholder until the file's local copy exists.
 * load() asks the data source to fetch the file through the file's addCommand and then follows
 * the file's changes until release().
 */
@SuppressLint("ViewConstructor")
class FileView(context: Context, frame: Bounds, placeholder: IconFont.Icon) :
    BaseFrameView(context, frame, placeholder), PropertyChangeListener {

    /**
     * Set by setData, which must run before configureView reads it.
     */
    lateinit var placeholderIcon: IconFont.Icon
    lateinit var imageView: ImageView
    lateinit var placeholderView: TextView
    /**
     * Compared by identity in setFile.
     */
    private var file: ContainerFile? = null
    /**
     * Stops repeated load() calls from registering this listener twice; release clears it.
     */
    var listening = false

    override fun setData(data: Any?) {
        placeholderIcon = data as IconFont.Icon
    }

    override fun configureView() {
        super.configureView()
        placeholderView = TextView(context).apply {
            typeface = IconFont.IconLookup.getIconTypeface(placeholderIcon)
            text = IconFont.IconLookup.getIconGlyph(placeholderIcon)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.sizeHeadline)
            setTextColor(Theme.colorBorder)
            gravity = Gravity.CENTER
        }
        // Added first, so the image view added next draws over it.
        addView(placeholderView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Shows a file that was set before the view was configured.
        showFile()
    }

    fun setFile(file: ContainerFile?) {
        // The same instance, or null twice, changes nothing and keeps the listener and loaded
        // state.
        if (file === this.file) return
        // Detaches from the old file so its changes no longer redraw this view, and resets loaded
        // so the next load() fetches again.
        release()
        this.file = file
        showFile()
    }

    /** Fetches the file unless its local copy is there, and follows its changes. */
    override fun load() {
        super.load()
        val file = file ?: return
        if (!listening) {
            file.addPropertyChangeListener(this)
            listening = true
        }
        // Fetches when localFile is null or missing, since both make the check not true.
        if (file.localFile?.exists() != true) {
            file.addCommand?.execute(false, false)
        }
        // Shows what is already on disk; later arrivals come through propertyChange.
        showFile()
    }

    /** Stops following the file and drops the image. */
    fun release() {
        if (listening) {
            file?.removePropertyChangeListener(this)
            listening = false
        }
        loaded = false
        imageView.setImageDrawable(null)
        placeholderView.visibility = VISIBLE
    }

    fun showFile() {
        val local = file?.localFile
        // An unreadable file decodes to null and also leaves the placeholder showing.
        val bitmap = if (local != null && local.exists()) BitmapFactory.decodeFile(local.absolutePath) else null
        imageView.setImageBitmap(bitmap)
        placeholderView.visibility = if (bitmap == null) VISIBLE else GONE
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        // post queues the redraw on the view's UI thread whatever thread fires the event; the
        // event itself is ignored and the file is reread.
        post { showFile() }
    }
}
