/*
 * Shows short text in a pill-shaped badge that hides itself when the text is blank. configureView
 * creates the inner TextLabel, and it must run before value is first set, because the setter
 * writes to that lateinit label and would throw otherwise. Each non-blank value resizes the label,
 * grows the badge frame around it, centers the label and repaints the rounded background.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import app.style.Theme
import kotlin.math.max

/**
 * A small label badge.
 */
@SuppressLint("ViewConstructor")
class LabelBadge(context: Context) : BaseFrameView(context) {
    private lateinit var _labelBadge: TextLabel

    /**
     * The text shown inside the label badge.
     */
    var value: String? = null
        set(value) {
            field = value
            val text = value?.trim()
            // Null, empty or whitespace-only text hides the badge, but a visible badge shows the
            // untrimmed value.
            if (text.isNullOrEmpty()) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                _labelBadge.text = value
                // The label gets a 999 by 999 frame before updateLayout, and the label size read
                // back below is whatever updateLayout leaves.
                Bounds.set(_labelBadge, Bounds(0, 0, 999, 999))
                _labelBadge.updateLayout()

                val correction = Theme.sizeXs / 2
                frame.run {
                    height = Bounds.get(_labelBadge).height + correction
                    // The width is never less than the height, so short text gives a square badge
                    // and longer text a wider pill. For example, a 10 by 20 label gets height 20 +
                    // correction and width 20 + correction.
                    width = max(Bounds.get(_labelBadge).width + correction, height)
                    this@LabelBadge.frame = this
                }

                // Center the label inside the badge.
                val centerX = bounds.center().x
                val centerY = bounds.center().y
                val badgeParams = Bounds.get(_labelBadge)
                badgeParams.leftMargin = centerX - badgeParams.width / 2
                badgeParams.topMargin = centerY - badgeParams.height / 2
                _labelBadge.layoutParams = badgeParams

                // A corner radius of half the badge height rounds both ends fully.
                setBackground(this, Theme.colorSecondaryActive, cornerRadius = bounds.height / 2)
            }
        }

    override fun configureView() {
        super.configureView()
        isClickable = false

        _labelBadge = TextLabel(context, ViewFactory.createLabelParams(context).apply {
            anchor = this@LabelBadge
            typeface = Theme.ThemeHelpers.getBoldTypeface()
            textSize = Theme.sizeLargest
        })
    }
}
