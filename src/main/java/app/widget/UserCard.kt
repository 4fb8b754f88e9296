/*
 * Shows a user's photo, formatted name and up to two metadata lines, stacked and centered, and
 * sets the card's height to fit them. setData stores the user before configureView builds a
 * circular photo view and two labels. Layout happens in onViewEvent, and load forces it by
 * clearing the remembered size. The last laid-out size is kept in boundsOld, so a later
 * BoundsChanged with the same width only moves the card and does not lay it out again.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import app.model.ProfileFields
import app.style.IconFont
import app.style.Theme
import app.util.StringUtils
import app.widget.BaseFrameView.ViewEvent
import com.alsator.template.valueObjects.ContainerUser

@SuppressLint("ViewConstructor")
class UserCard(context: Context, user: ContainerUser): BaseFrameView(context, null,  user) {

    lateinit var nameLabel: TextLabel
    lateinit var infoLabel: TextLabel
    lateinit var photoView: FileView
    lateinit var boundsOld: Bounds
    lateinit var user: ContainerUser

    override fun setData(data: Any?) {
        // This runs from the base constructor before configureView; boundsOld starts empty so the
        // first layout cannot match it.
        user = data as ContainerUser
        boundsOld = Bounds()
    }

    override fun configureView() {
        super.configureView()
        val _Self = this
        val context = context

        photoView = FileView(
                context,
            Bounds(0, 0, Theme.ThemeHelpers.dpToPx(context, 90.0f), Theme.ThemeHelpers.dpToPx(context, 90.0f)),
                IconFont.Icon.User
        )

        addView(photoView)
        // A corner radius of half the width makes the square photo view, 90dp on each side, a
        // circle.
        setBackground(photoView, -1, 0, 0, photoView.frame.width / 2)

        val params = TextLabel.LabelParams()
        params.anchor = _Self
        params.styleId = 5
        params.typeface = Theme.ThemeHelpers.getBoldTypeface()
        params.gravity = Gravity.CENTER
        nameLabel = TextLabel(context,    params   )


        val p2 = TextLabel.LabelParams()
        p2.anchor = _Self
        p2.gravity = Gravity.CENTER
        infoLabel = TextLabel(context, p2 )
    }

    override fun onViewEvent(event: ViewEvent) {
        // Nothing is laid out while the card has no size.
        if ( bounds.size == Size() ) { return  }
        if ( event == ViewEvent.BoundsChanged ) {
            // Same width as the last layout: only the position changes
            if ( boundsOld.width == bounds.width ) {
                // The stored size, including the height from the last layout, is applied at the
                // current position; that size already matches, so setting frame raises no further
                // event.
                frame = boundsOld.moveTo(frame.leftMargin, frame.topMargin)

                return
            }
        }
        // The photo is centered horizontally, and its top edge sits at 0 because its center y is
        // half its height.
        photoView.center = Point2(bounds.center().x, photoView.frame.height / 2)

        nameLabel.text = ProfileFields.NameFormatter.formatName(user)
        val photoFrame = photoView.frame
        // The name label starts below the photo's bottom edge plus the Theme.sizeXs gap and spans
        // the card's width; after updateLayout it is centered horizontally and keeps its vertical
        // center.
        setViewFrame(nameLabel, Bounds(0, photoFrame.topMargin + photoFrame.height + Theme.sizeXs, bounds.width, 99999))
        nameLabel.updateLayout()
        setViewCenter(nameLabel, Point2(bounds.center().x, Bounds.centerOf(nameLabel)!!.y))

        val infos =   arrayOf(user.getMetadataValue(7), user.getMetadataValue(6))
        var string: StringBuilder? = null
        // Nonblank values are joined with newlines: values "a" and " " give "a". If both are
        // blank, the builder stays null and the label text is set to null.
        for(e in infos) {
            if ( StringUtils.isBlank(e) ) { continue }
            if ( string == null ) { string = StringBuilder() }
            if ( string!!.isNotEmpty() ) { string!!.append("\n") }
            string!!.append(e)
        }

        infoLabel.text = string?.toString()
        val nameFrame = getViewFrame(nameLabel)
        setViewFrame(infoLabel, Bounds(0, nameFrame.topMargin + nameFrame.height + Theme.sizeXs, bounds.width, 99999))

        infoLabel.updateLayout()
        setViewCenter(infoLabel, Point2(bounds.center().x, Bounds.centerOf(infoLabel)!!.y))

        val newFrame = frame
        val infoFrame = getViewFrame(infoLabel)
        // The card's height becomes the bottom edge of the info label.
        newFrame.height = infoFrame.topMargin + infoFrame.height
        boundsOld = Bounds(Point2(), newFrame.size)
        // Assigning frame raises BoundsChanged when the height changes, which calls this method
        // again; the width now equals that of boundsOld, so that call returns early and the
        // recursion ends.
        frame = newFrame
    }

     fun unload() {
        // Clears loaded and releases the photo view; a later load sets the file and loads it
        // again.
        loaded = false
        photoView.release()
    }

    override fun load() {
        super.load()
        // Resetting boundsOld makes the width check fail, so the following BoundsChanged lays out
        // the whole card before the photo file is loaded.
        boundsOld = Bounds()
        onViewEvent(BaseFrameView.ViewEvent.BoundsChanged)
        photoView.setFile(user.photoFile)
        photoView.load()
    }
}
