/*
 * Shows the photo's thumbnail, scaled to fit the whole view, with a paper-plane icon button at the
 * bottom center. initViews asks the file's open command to run. loadData decodes thumbnailFile if
 * it exists, the button runs the file's command, and unload runs the release command. A missing
 * file, thumbnail or command leaves the image empty or makes the tap do nothing.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import app.container.Container
import app.style.IconFont
import app.widget.Bounds

/** A photo taken in the photobooth, with a button that shares it through its file's open command. */
@SuppressLint("ViewConstructor")
class PhotoboothShareTemplate(container: Container, frame: Bounds, context: Context) : BaseTemplate(container, frame, context) {

    lateinit var photoView: ImageView
    lateinit var shareButton: Button

    override fun initViews() {
        super.initViews()
        photoView = ImageView(context)
        photoView.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(photoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        shareButton = Button(context)
        shareButton.typeface = IconFont.IconLookup.getIconTypeface(IconFont.Icon.PaperPlaneTop)
        shareButton.text = IconFont.IconLookup.getIconGlyph(IconFont.Icon.PaperPlaneTop)
        shareButton.setOnClickListener(this)
        addView(shareButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        // the file's handlers give it its open (share) command
        container.file?.openCommand?.execute(false, false)
    }

    override fun loadData() {
        super.loadData()
        val photo = container.file?.thumbnailFile
        // Setting null clears any earlier image when the thumbnail is missing.
        photoView.setImageBitmap(if (photo != null && photo.exists()) BitmapFactory.decodeFile(photo.absolutePath) else null)
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        if (view === shareButton) container.file?.command?.execute(null, false)
    }

    override fun unload() {
        // The release runs after super.unload and pairs with the open request made in initViews.
        super.unload()
        container.file?.releaseCommand?.execute(false, false)
    }
}
