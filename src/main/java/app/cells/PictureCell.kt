/*
 * Shows one picture spanning the box width, sized from its pixel dimensions, with an optional
 * muted title underneath. For a slider, the picture and title come from the item at its current
 * index. layoutSession places both views each time a container is bound.
 */
package app.cells

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.container.Container
import app.style.IconFont
import app.style.Theme
import app.session.BaseSessionView
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.FileView
import app.widget.TextLabel
import com.alsator.template.valueObjects.ContainerSlider

/** A picture across the row, with its title below; a slider shows its current picture. */
@SuppressLint("ViewConstructor")
class PictureCell(context: Context) : BaseSessionView(context) {

    lateinit var _viewFile: FileView
    lateinit var _labelTitle: TextLabel

    override fun initViews() {
        super.initViews()
        _viewFile = FileView(context, Bounds(), IconFont.Icon.Image)
        _viewBox.addView(_viewFile)
        _labelTitle = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            linkColor = Theme.colorTextMuted
        })
    }

    override fun layoutSession(container: Container?) {
        // If the slider's index is out of range or its item is not a Container, the slider itself
        // is shown. A null container ends the layout.
        val item = (container as? ContainerSlider)?.let { it.items.getOrNull(it.index) as? Container } ?: container ?: return
        val width = _viewBox.bounds.width
        val file = item.file
        // The picture keeps its own aspect ratio, 4:3 when its size is unknown.
        val pixelWidth = file?.pixelWidth ?: 0
        // For example, a 320 px box with an 800 by 400 picture gives a height of 160. A missing
        // width gives 240.
        val height = if (pixelWidth > 0) width * (file?.pixelHeight ?: 0) / pixelWidth else width * 3 / 4
        _viewFile.frame = Bounds(0, 0, width, height)
        _viewFile.setFile(file)
        _viewFile.load()

        _labelTitle.visibility = if (item.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The title is inset by sizeXs on each side and placed sizeXs below the picture.
        setLabelText(_labelTitle, item.title, width - Theme.sizeXs * 2)
        BaseFrameView.setViewFrame(_labelTitle, BaseFrameView.getViewBounds(_labelTitle).offsetBy(Theme.sizeXs, height + Theme.sizeXs))
    }
}
