/*
 * Builds a themed text field that sizes itself inside an optional anchor view and can stack a
 * TextLabel above it. The init block picks padding, gravity and height by layoutMode, stores the
 * frame through Bounds, joins the anchor, and then moves itself below the label if labelText is
 * set. The watchers list mirrors registered TextWatchers, so setInputType and setSingleLine can
 * detach them around the superclass call and then reattach them.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import app.style.Theme
import app.util.StringUtils
import compat.CompatEditText

@SuppressLint("ViewConstructor")
class LabeledEditText(context: Context, parameters: EditTextParams) : CompatEditText(context, null) {
    /**
     * Mirror of the listeners registered through the overrides below. Only addTextChangedListener
     * and removeTextChangedListener change it.
     */
    private val watchers: ArrayList<TextWatcher> = ArrayList()
    var label: TextLabel? = null

    class EditTextParams {
        var hint: String? = null
        var labelText: String? = null
        var viewMode = 2
        var layoutMode = 1
        var anchor: ViewGroup? = null
        var padding: Int? = null
        var offsetY: Int? = null
    }

    init {
        typeface = Theme.ThemeHelpers.getTypeface(9)
        setTextColor(Theme.ThemeHelpers.getTextColor(9))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.ThemeHelpers.getTextSize(9))
        hint = parameters.hint
        setHintTextColor(Theme.ThemeHelpers.getTextColor(11))
        inputType = InputType.TYPE_CLASS_TEXT

        // layoutMode 1 gives a vertically centered row. Any other value gives a top-aligned field
        // padded on all four sides.
        when (parameters.layoutMode) {
            1 -> {
                setPadding(Theme.sizeXs, 0, Theme.sizeXs, 0)
                gravity = Gravity.CENTER_VERTICAL
            }
            else -> {
                setPadding(Theme.sizeXs, Theme.sizeXs, Theme.sizeXs, Theme.sizeXs)
                gravity = Gravity.TOP
            }
        }

        val padding = parameters.padding ?: Theme.sizeXs
        val offsetY = parameters.offsetY ?: 0
        val anchor = parameters.anchor
        val textLeftMargin = padding
        val textTopMargin = offsetY
        // Width fills the anchor minus padding on both sides. For example, an anchor 320 px wide
        // with padding 16 gives 288. Without an anchor the width is 0.
        val textWidth = anchor?.let { Bounds.get(it).width - padding * 2 } ?: 0
        // Mode 1 is a fixed 40 dp row. Otherwise the height is two text lines plus top and bottom
        // padding, so lineHeight 20 and sizeXs 8 give 56.
        val textHeight = if (parameters.layoutMode == 1) {
            Theme.ThemeHelpers.dpToPx(context, 40f)
        }
        else {
            lineHeight * 2 + Theme.sizeXs * 2
        }

        Bounds.set(this, Bounds(textLeftMargin, textTopMargin, textWidth, textHeight))

        anchor?.addView(this)

        // The label shares the field's anchor, offset and padding. The field's top then becomes
        // the label's bottom plus half of sizeXs. For example, a label at top 0 with height 20 and
        // sizeXs 8 puts the field at 24.
        if (parameters.labelText != null) {
            label = TextLabel(context, TextLabel.LabelParams().apply {
                this.anchor = anchor
                text = parameters.labelText
                topMargin = parameters.offsetY
                horizontalMargin = parameters.padding
                styleId = 10
            })

            // The field is moved below its label
            Bounds.set(this, Bounds.get(this).moveTo(Bounds.get(this).leftMargin, Bounds.get(label!!).let { it.topMargin + it.height } + (Theme.sizeXs / 2)))
        }

        StringUtils.setInputType(this, parameters.viewMode)
        updateTextStyle()
    }

    override fun addTextChangedListener(watcher: TextWatcher) {
        super.addTextChangedListener(watcher)
        // Null while the superclass constructor is still running
        watchers?.add(watcher)
    }
    fun updateTextStyle() {
        val textColor = when {
            isEnabled -> Theme.ThemeHelpers.getBadgeColor(9)
            else -> Theme.ThemeHelpers.getShadowColor(9)
        }

        BaseFrameView.setBackground(this, textColor, Theme.ThemeHelpers.dpToPx(context, 1f), Theme.ThemeHelpers.getShadowColor(9))
    }
    override fun removeTextChangedListener(watcher: TextWatcher) {
        super.removeTextChangedListener(watcher)
        watchers.remove(watcher)
    }
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateTextStyle()
    }
    override fun setInputType(type: Int) {
        // A copy is iterated because removeTextChangedListener shrinks watchers, and iterating the
        // list itself would throw ConcurrentModificationException. Re-adding through
        // addTextChangedListener refills watchers in the original order.
        val currentWatchers = ArrayList(watchers)
        currentWatchers.forEach { watcher ->
            removeTextChangedListener(watcher)
        }
        // The superclass may swap the typeface for some input types, so the themed typeface is
        // saved and restored.
        val typeface = typeface
        super.setInputType(type)
        setTypeface(typeface)
        currentWatchers.forEach { watcher ->
            addTextChangedListener(watcher)
        }
    }
    override fun setSingleLine(singleLine: Boolean) {
        val currentWatchers = ArrayList(watchers)
        currentWatchers.forEach { watcher ->
            removeTextChangedListener(watcher)
        }
        super.setSingleLine(singleLine)
        currentWatchers.forEach { watcher ->
            addTextChangedListener(watcher)
        }
    }
}
