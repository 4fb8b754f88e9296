package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import app.style.IconFont
import app.style.Theme

/**
 * A tappable icon and/or text. The visible face sits inside a transparent margin of
 * [ButtonBuilder.size] on every side, so callers shift the frame by that size to line the face up.
 */
@SuppressLint("ViewConstructor")
class ButtonView(context: Context, builder: ButtonBuilder) : BaseFrameView(context, null, builder) {

    class ButtonBuilder {
        /** The view the button adds itself to; its width is the base for horizontalMargin. */
        var anchor: ViewGroup? = null
        var text: String? = null
        var icon: IconFont.Icon? = null
        var color: Int? = null
        /** Inner padding between face edge and content, in dp. */
        var padding = 10
        /** Transparent margin around the face, in px. */
        var size = 0
        /** With a margin the face fills the anchor width less this margin on both sides. */
        var horizontalMargin: Int? = null
        var topOffset = 0
        var buttonStyle: ButtonStyle? = null
        var widthMode = 0

        fun setStyle(style: ButtonStyle) {
            buttonStyle = style
        }

        /** 3 makes the face fill the anchor width less the horizontal margins. */
        fun setWidthStyle(mode: Int) {
            widthMode = mode
        }
    }

    lateinit var parameters: ButtonBuilder
    lateinit var face: BaseFrameView

    override fun setData(data: Any?) {
        parameters = data as ButtonBuilder
    }

    override fun configureView() {
        super.configureView()
        val style = parameters.buttonStyle
        val padding = Theme.ThemeHelpers.dpToPx(context, parameters.padding.toFloat())
        val textColor = parameters.color ?: when (style) {
            ButtonStyle.Core -> Color.WHITE
            ButtonStyle.Muted -> Theme.colorText
            else -> Theme.colorPrimaryActive
        }
        face = BaseFrameView(context)
        addView(face)
        if (style == ButtonStyle.Core || style == ButtonStyle.Muted) {
            setBackground(face, if (style == ButtonStyle.Core) Theme.colorPrimaryActive else Theme.colorBorder, cornerRadius = Theme.sizeDisplay)
        }
        var contentWidth = 0
        var contentHeight = 0
        val labels = ArrayList<TextView>()
        parameters.icon?.let { icon ->
            labels += TextView(context).apply {
                typeface = IconFont.IconLookup.getIconTypeface(icon)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.sizeHeadline)
                text = IconFont.IconLookup.getIconGlyph(icon)
            }
        }
        parameters.text?.let { text ->
            labels += TextView(context).apply {
                typeface = if (style == ButtonStyle.Core) Theme.fontBold else Theme.fontRegular
                setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.sizeBody)
                this.text = text
            }
        }
        val gap = if (labels.size > 1) Theme.sizeXs / 2 else 0
        for (label in labels) {
            label.setTextColor(textColor)
            label.gravity = Gravity.CENTER
            val size = ViewHelper.measureView(label, 0)
            contentWidth += size.width
            contentHeight = maxOf(contentHeight, size.height)
        }
        contentWidth += gap

        val inset = parameters.size
        val anchorWidth = parameters.anchor?.layoutParams?.width ?: 0
        val margin = parameters.horizontalMargin
        val fill = parameters.widthMode == 3 || margin != null
        val faceWidth = if (fill) anchorWidth - 2 * (margin ?: 0) else contentWidth + 2 * padding
        val faceHeight = contentHeight + 2 * padding
        face.frame = Bounds(inset, inset, faceWidth, faceHeight)

        // The content is centred in the face: icon first, then text.
        var x = (faceWidth - contentWidth) / 2
        for (label in labels) {
            val size = ViewHelper.measureView(label, 0)
            label.layoutParams = Bounds(x, (faceHeight - size.height) / 2, size.width, size.height)
            face.addView(label)
            x += size.width + gap
        }

        frame = Bounds((margin ?: 0) - inset, parameters.topOffset - inset, faceWidth + 2 * inset, faceHeight + 2 * inset)
        parameters.anchor?.addView(this)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.3f
    }

    fun hide() {
        visibility = GONE
    }
}
