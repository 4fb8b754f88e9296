/*
 * Draws one message in a list, stacked top to bottom: the sender name, an optional send time,
 * optional text, an optional picture, and a like or unlike button with a count label. initViews
 * builds the views once, and updateButtonVisibility decides which like controls show.
 * layoutSession then places each shown view below the previous one. onButtonClick runs the
 * message's blocks for sender and like taps, then lays the cell out again.
 */
package app.cells

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.container.Container
import app.model.ProfileFields
import app.style.IconFont
import app.style.Theme
import app.session.BaseSessionView
import app.widget.BadgeContainer
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.ButtonStyle
import app.widget.ButtonView
import app.widget.FileView
import app.widget.TextLabel
import com.alsator.template.valueObjects.ContainerMessage
import java.text.DateFormat

/** A message or post: sender and time, text, an attached picture and a like button with its count. */
@SuppressLint("ViewConstructor")
class MessageCell(context: Context) : BaseSessionView(context) {

    lateinit var _labelSender: TextLabel
    lateinit var _labelTime: TextLabel
    lateinit var _labelText: TextLabel
    lateinit var _viewFile: FileView
    lateinit var _buttonLike: ButtonView
    lateinit var _buttonUnlike: ButtonView
    lateinit var _labelLikes: TextLabel

    override fun initViews() {
        super.initViews()
        _labelSender = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            typeface = Theme.ThemeHelpers.getBoldTypeface()
        })
        // A tap on the sender opens the sender's page.
        _labelSender.setOnClickListener(this)
        _labelTime = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            linkColor = Theme.colorTextMuted
        })
        _labelText = TextLabel(context, TextLabel.LabelParams().apply { anchor = _viewBox })
        _viewFile = FileView(context, Bounds(), IconFont.Icon.Image)
        _viewBox.addView(_viewFile)
        _buttonLike = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewBox
            setStyle(ButtonStyle.Icon)
            icon = IconFont.Icon.Heart
        })
        _buttonUnlike = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewBox
            setStyle(ButtonStyle.Icon)
            icon = IconFont.Icon.HeartFull
        })
        _labelLikes = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            linkColor = Theme.colorTextMuted
        })
    }

    override fun updateButtonVisibility() {
        val message = container as? ContainerMessage
        // isRead holds the liked state; the buttons show only where liking is possible.
        val canLike = message?.imageBlock?.execute(null, true) == true
        // The non-null assertion holds, because canLike can only be true when message is non-null.
        _buttonLike.visibility = if (canLike && !message!!.isRead) View.VISIBLE else View.GONE
        _buttonUnlike.visibility = if (canLike && message!!.isRead) View.VISIBLE else View.GONE
        _labelLikes.visibility = if (canLike) View.VISIBLE else View.GONE
    }

    override fun layoutSession(container: Container?) {
        val message = container as? ContainerMessage ?: return
        val gap = BadgeContainer.defaultSize
        // Every row uses the box width less one gap on each side.
        val width = _viewBox.bounds.width - gap * 2

        setLabelText(_labelSender, ProfileFields.NameFormatter.formatName(message.sender), width)
        BaseFrameView.setViewFrame(_labelSender, BaseFrameView.getViewBounds(_labelSender).offsetBy(gap, 0))
        // y starts below the sender label and grows by the height of each view that is shown, so
        // hidden views take no space.
        var y = BaseFrameView.getViewFrame(_labelSender).height

        _labelTime.visibility = if (message.sentAt != null) View.VISIBLE else View.GONE
        message.sentAt?.let {
            setLabelText(_labelTime, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it), width)
            BaseFrameView.setViewFrame(_labelTime, BaseFrameView.getViewBounds(_labelTime).offsetBy(gap, y))
            y += BaseFrameView.getViewFrame(_labelTime).height
        }

        _labelText.visibility = if (message.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (!message.text.isNullOrEmpty()) {
            setLabelText(_labelText, message.text, width)
            BaseFrameView.setViewFrame(_labelText, BaseFrameView.getViewBounds(_labelText).offsetBy(gap, y + Theme.sizeXs))
            y += Theme.sizeXs + BaseFrameView.getViewFrame(_labelText).height
        }

        // The picture keeps its own aspect ratio, 4:3 when its size is unknown.
        val file = message.file
        _viewFile.visibility = if (file != null) View.VISIBLE else View.GONE
        if (file != null) {
            val pixelWidth = file.pixelWidth ?: 0
            // For example, width 300 and a 1200 by 900 picture give 300 * 900 / 1200 = 225.
            // Integer division rounds down. A missing pixelHeight with a known width gives a
            // height of 0.
            val height = if (pixelWidth > 0) width * (file.pixelHeight ?: 0) / pixelWidth else width * 3 / 4
            _viewFile.frame = Bounds(gap, y + Theme.sizeXs, width, height)
            _viewFile.setFile(file)
            _viewFile.load()
            y += Theme.sizeXs + height
        }

        // This block depends on the visibility that updateButtonVisibility set on the count label.
        // If that label is hidden, neither button is moved.
        if (_labelLikes.visibility == View.VISIBLE) {
            // Only the button matching the liked state is placed. The count shows sortOrder and
            // sits to the right of that button.
            val button = if (message.isRead) _buttonUnlike else _buttonLike
            button.frame = button.bounds.offsetBy(gap, y)
            setLabelText(_labelLikes, message.sortOrder.toString(), width)
            val buttonFrame = button.frame
            // The label is centered on the button's height. For example, a button top of 100 and
            // height of 40 with a 20 px label give a label top of 100 + (40 - 20) / 2 = 110.
            BaseFrameView.setViewFrame(_labelLikes, BaseFrameView.getViewBounds(_labelLikes).offsetBy(buttonFrame.leftMargin + buttonFrame.width,
                buttonFrame.topMargin + (buttonFrame.height - BaseFrameView.getViewFrame(_labelLikes).height) / 2))
        }
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        val message = container as? ContainerMessage ?: return
        if (view === _labelSender) {
            // The tap runs textBlock with false, while the visibility check runs imageBlock with
            // true.
            message.textBlock?.execute(null, false)
        } else if (view === _buttonLike || view === _buttonUnlike) {
            message.imageBlock?.execute(null, false)
            // Laying out again recomputes the buttons and the count after the block has run.
            updateLayout()
        }
    }
}
