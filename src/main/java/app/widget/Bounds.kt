package app.widget

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A frame rectangle (x = leftMargin, y = topMargin, width, height) that is also the layout params
 * of a view inside a FrameLayout.
 */
class Bounds(x: Int = 0, y: Int = 0, width: Int = 0, height: Int = 0) : FrameLayout.LayoutParams(width, height) {

    constructor(origin: Point2, size: Size) : this(origin.x, origin.y, size.width, size.height)

    init {
        leftMargin = x
        topMargin = y
        gravity = Gravity.TOP or Gravity.START
    }

    val size: Size
        get() = Size(width, height)

    fun origin(): Point2 = Point2(leftMargin, topMargin)

    fun center(): Point2 = Point2(leftMargin + width / 2, topMargin + height / 2)

    /** A copy moved by dx, dy. */
    fun offsetBy(dx: Int, dy: Int): Bounds = Bounds(leftMargin + dx, topMargin + dy, width, height)

    /** A copy with its origin at x, y. */
    fun moveTo(x: Int, y: Int): Bounds = Bounds(x, y, width, height)

    /** A copy shrunk by dx on the left and right and by dy on the top and bottom. */
    fun inset(dx: Int, dy: Int): Bounds = Bounds(leftMargin + dx, topMargin + dy, width - 2 * dx, height - 2 * dy)

    override fun equals(other: Any?): Boolean =
        other is Bounds && other.leftMargin == leftMargin && other.topMargin == topMargin &&
            other.width == width && other.height == height

    override fun hashCode(): Int = ((leftMargin * 31 + topMargin) * 31 + width) * 31 + height

    override fun toString(): String = "Bounds($leftMargin, $topMargin, $width, $height)"

    companion object {
        /** A copy of the view's frame: its layout params, or its laid-out position when it has no margins. */
        fun get(view: View): Bounds {
            val params = view.layoutParams
            return if (params is ViewGroup.MarginLayoutParams) {
                Bounds(params.leftMargin, params.topMargin, params.width, params.height)
            } else {
                Bounds(view.left, view.top, view.width, view.height)
            }
        }

        /** The view's frame moved to the origin 0, 0. */
        fun bounds(view: View): Bounds = get(view).moveTo(0, 0)

        fun set(view: View, frame: Bounds) {
            view.layoutParams = frame
        }

        fun centerOf(view: View): Point2? = get(view).center()
    }
}
