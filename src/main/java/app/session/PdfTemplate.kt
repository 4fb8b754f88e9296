package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import app.container.Container
import app.widget.Bounds
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.io.File

/**
 * A PDF document: its pages drawn one under the other once the file is here; until then, or when
 * the pages cannot be drawn, its title as a button that opens the file.
 */
@SuppressLint("ViewConstructor")
class PdfTemplate(container: Container, frame: Bounds, context: Context) : BaseTemplate(container, frame, context) {

    lateinit var pagesView: LinearLayout
    lateinit var fileListener: PropertyChangeListener

    override fun initViews() {
        super.initViews()
        val scrollView = ScrollView(context)
        pagesView = LinearLayout(context)
        pagesView.orientation = LinearLayout.VERTICAL
        scrollView.addView(pagesView)
        addView(scrollView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        fileListener = PropertyChangeListener { post { showFile() } }
        // the file is fetched by its handlers while the screen is on the stack
        val file = container.file ?: return
        file.addPropertyChangeListener(fileListener)
        file.openCommand?.execute(false, false)
    }

    override fun loadData() {
        super.loadData()
        container.file?.addCommand?.execute(false, false)
        showFile()
    }

    fun showFile() {
        pagesView.removeAllViews()
        val local = container.file?.localFile
        if (local != null && local.exists() && showPages(local)) return
        pagesView.removeAllViews()
        val button = Button(context)
        button.text = getTitle() ?: container.file?.fileName
        button.setOnClickListener { container.file?.command?.execute(null, false) }
        pagesView.addView(button)
    }

    /** Draws every page at the screen's width; false when the file cannot be drawn. */
    fun showPages(local: File): Boolean {
        val width = Math.max(bounds.width, 1)
        return try {
            ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    for (index in 0 until renderer.pageCount) {
                        renderer.openPage(index).use { page ->
                            val bitmap = Bitmap.createBitmap(width, Math.max(width * page.height / Math.max(page.width, 1), 1), Bitmap.Config.ARGB_8888)
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            pagesView.addView(ImageView(context).also {
                                it.adjustViewBounds = true
                                it.setImageBitmap(bitmap)
                            })
                        }
                    }
                    renderer.pageCount > 0
                }
            }
        } catch (e: Throwable) {
            // also a renderer the host lacks (NoSuchMethodError under Robolectric)
            false
        }
    }

    override fun unload() {
        super.unload()
        val file = container.file ?: return
        file.removePropertyChangeListener(fileListener)
        file.releaseCommand?.execute(false, false)
    }
}
