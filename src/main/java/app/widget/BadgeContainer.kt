package app.widget

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.ViewGroup
import app.style.Theme

/**
 * A badge container that supports stacked badges.
 */
@SuppressLint("ViewConstructor")
class BadgeContainer(parent: ViewGroup) : BaseFrameView(
        context = parent.context,
        frame = Bounds(Theme.paddingLarge, 0, parent.layoutParams.width - Theme.paddingLarge - Theme.sizeTiny, 0)) {

    init {
        parent.addView(this)
        setBackground(this, Color.WHITE, cornerRadius = Theme.sizeDisplay)
    }

    fun arrange() {
        stackChildren()
    }

    /**
     * Shifts the child badges if part of it appears above the container view.
     */
    fun stackChildren(margin: Int = defaultSize, padding: Int = defaultSize) {
        // Starting at margin means only children reaching above margin cause a shift.
        var top: Int = margin
        var bottom: Int = 0
        var scroll = false
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == VISIBLE) {
                top = minOf(top, Bounds.get(child).topMargin)
                val childFrame = Bounds.get(child)
                bottom = maxOf(bottom, childFrame.topMargin + childFrame.height)
                scroll = true
            }
        }

        // Move badges into the container view if necessary.
        if (scroll && top < margin) {
            // E.g. margin 8, highest visible top -4: every child, hidden ones too, moves down 12.
            val corr = margin - top
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                Bounds.set(child, Bounds.get(child).offsetBy(0, corr))
            }
            bottom += corr
        }

        frame.run {
            // Height is the lowest visible child bottom, or 0 with no padding when no child is
            // visible.
            height = bottom
            // Include some padding when any child is visible.
            if (scroll) {
                height += padding
            }
            this@BadgeContainer.frame = this
        }
    }

    companion object {
        @JvmField val defaultSize = Theme.sizeXs
    }
}
