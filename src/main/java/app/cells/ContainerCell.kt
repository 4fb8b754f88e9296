/*
 * Lays out one list row inside the base view's box: an optional icon, which is either a loaded
 * image file or a text glyph, with a title and a muted text stacked to its right. initViews
 * creates the child views once, and layoutSession positions them for each container. Subclasses
 * change what is shown by overriding titleOf, textOf and fileOf.
 */
package app.cells

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.container.Container
import app.style.IconFont
import app.style.Theme
import app.session.BaseSessionView
import app.widget.BadgeContainer
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.FileView
import app.widget.TextLabel
import com.alsator.template.valueObjects.ContainerFile

/** A row showing a container's icon, title and text. */
@SuppressLint("ViewConstructor")
open class ContainerCell(context: Context) : BaseSessionView(context) {

    lateinit var _viewIcon: FileView
    lateinit var _labelIcon: TextLabel
    lateinit var _labelTitle: TextLabel
    lateinit var _labelText: TextLabel

    override fun initViews() {
        super.initViews()
        // 40 dp converted to pixels gives the side of the square image icon. Its frame starts at
        // the origin and is shifted right in layoutSession.
        val size = Theme.ThemeHelpers.dpToPx(context, 40f)
        _viewIcon = FileView(context, Bounds(0, 0, size, size), IconFont.Icon.Image)
        _viewBox.addView(_viewIcon)
        _labelIcon = TextLabel(context, TextLabel.LabelParams().apply { anchor = _viewBox })
        _labelTitle = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            typeface = Theme.ThemeHelpers.getBoldTypeface()
        })
        _labelText = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            linkColor = Theme.colorTextMuted
        })
    }

    open fun titleOf(container: Container): String? = container.title

    open fun textOf(container: Container): String? = container.localized("Text")

    open fun fileOf(container: Container): ContainerFile? = container.icon

    override fun layoutSession(container: Container?) {
        val item = container ?: return
        val gap = BadgeContainer.defaultSize
        // left is the x where the labels start. It begins at one gap and grows by the icon's width
        // plus another gap. For example, a gap of 8 and a 40 px icon give left = 8 + 40 + 8 = 56,
        // so the labels are 56 px wide less than the box, minus a trailing 8.
        var left = gap

        // An icon file wins over an icon glyph.
        val file = fileOf(item)
        _viewIcon.visibility = if (file != null) View.VISIBLE else View.GONE
        _labelIcon.visibility = if (file == null && item.iconCode() != null) View.VISIBLE else View.GONE
        if (file != null) {
            _viewIcon.frame = _viewIcon.bounds.offsetBy(gap, 0)
            _viewIcon.setFile(file)
            _viewIcon.load()
            left += _viewIcon.frame.width + gap
        } else if (item.iconCode() != null) {
            _labelIcon.typeface = Theme.fontRegular
            _labelIcon.setTextColor(item.iconColor ?: Theme.colorPrimaryActive)
            // The glyph is measured against the full box width, because the label width is only
            // known after the icon is placed.
            setLabelText(_labelIcon, item.iconCode(), _viewBox.bounds.width)
            BaseFrameView.setViewFrame(_labelIcon, BaseFrameView.getViewBounds(_labelIcon).offsetBy(gap, 0))
            left += BaseFrameView.getViewFrame(_labelIcon).width + gap
        }

        val width = _viewBox.bounds.width - left - gap
        setLabelText(_labelTitle, titleOf(item), width)
        BaseFrameView.setViewFrame(_labelTitle, BaseFrameView.getViewBounds(_labelTitle).offsetBy(left, 0))
        val titleFrame = BaseFrameView.getViewFrame(_labelTitle)

        val text = textOf(item)
        _labelText.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        setLabelText(_labelText, text, width)
        // The text sits half of sizeXs below the title's bottom edge. Its frame is set even when
        // the label is hidden.
        BaseFrameView.setViewFrame(_labelText, BaseFrameView.getViewBounds(_labelText).offsetBy(left, titleFrame.topMargin + titleFrame.height + Theme.sizeXs / 2))
    }
}
