/*
 * Shows a string inside a rounded, border-colored frame that fits a TextLabel child. The text
 * arrives as view data and setData keeps it until configureView builds the label and assigns it.
 * After that, each text assignment resizes the frame through updateSize.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import app.style.Theme
import app.util.StringUtils

@SuppressLint("ViewConstructor")
class LabeledText(context: Context, text: String) : BaseFrameView(context, data = text) {
    private var initialText: String? = null
    private lateinit var labelView: TextLabel

    override fun configureView() {
        super.configureView()

        setBackground(this, backgroundColor = Theme.colorBorder, cornerRadius = Theme.sizeDisplay)

        labelView = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = this@LabeledText
        })
        text = initialText
    }
    override fun onViewEvent(event: BaseFrameView.ViewEvent) {
        when (event) {
            BaseFrameView.ViewEvent.ViewCreated -> {
                // Blank or whitespace-only text collapses the view to an empty frame. Otherwise
                // the label is measured in practically unbounded space, and the frame is the
                // label's bounds inset by minus sizeXs.
                if (StringUtils.trim(text).isNullOrEmpty()) {
                    frame = Bounds()
                }
                else {
                    labelView.text = text
                    setViewFrame(labelView, Bounds(0, 0, 9999, 99999))
                    labelView.updateLayout()

                    frame = getViewBounds(labelView).inset(-Theme.sizeXs, -Theme.sizeXs)
                    setViewFrame(labelView, bounds)
                }
            }
            else -> Unit
        }
    }

    fun updateSize() {
        val margin = Theme.sizeXs
        // The label gets the current width less a margin per side, with open height. The frame
        // then becomes the label's measured size plus both margins. For example, width 200 and
        // margin 8 give a 184 px label, and a label measured at 184 by 40 gives a 200 by 56 frame.
        setViewFrame(labelView, Bounds(margin, margin, bounds.width - margin * 2, 99999))
        labelView.updateLayout()

        val newFrame = frame
        newFrame.width = getViewFrame(labelView).width + margin * 2
        newFrame.height = getViewFrame(labelView).height + margin * 2
        frame = newFrame
    }
    override fun setData(data: Any?) {
        this.initialText = data as? String
    }

    var text: String?
        get() = labelView.text?.toString()
        set(value) {
            labelView.text = value
            updateSize()
        }
}
