/*
 * Lays out and drives one agenda row for a session: a start time with an optional duration, a bold
 * title, a one-line speaker list and an optional location row, plus add and remove buttons at the
 * top right. initViews creates all the views, and layoutSession positions them top to bottom,
 * tracking a running vertical offset and a right limit for text. The right limit starts left of
 * the buttons and widens again once the text has grown past them. Button visibility and clicks
 * both go through the session's opening and closing commands. After a click,
 * updateButtonVisibility runs again.
 */
package app.session

import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import app.container.Container
import app.model.ProfileFields
import app.style.IconFont
import app.style.Theme
import app.widget.BadgeContainer
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.ButtonStyle
import app.widget.ButtonView
import app.widget.TextLabel
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSpeaker
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date

internal class AgendaSessionView(context: Context) : BaseSessionView(context) {

    /**
     * Every label and button here is created only in initViews and anchored to _viewBox; reading
     * one before initViews has run throws UninitializedPropertyAccessException.
     */
    lateinit var _labelStarts: TextLabel
    lateinit var _labelDuration: TextLabel
    lateinit var _labelTitle: TextLabel
    lateinit var _labelSpeakers: TextLabel
    lateinit var _labelLocationIcon: TextLabel
    lateinit var _labelLocationText: TextLabel

    lateinit var _buttonAgendaAdd: ButtonView
    lateinit var _buttonAgendaRemove: ButtonView

    override fun initViews() {
        super.initViews()
        _labelStarts = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            linkColor = Theme.colorPrimaryActive
        })
        _labelDuration = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
        })
        _labelTitle = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            typeface = Theme.ThemeHelpers.getBoldTypeface()
        })
        _labelSpeakers = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            maxLines = 1
            linkColor = Theme.colorTextMuted
        })
        _labelLocationIcon = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
            fontStyle = IconFont.Icon.LocationCheck
            linkColor = Theme.colorSecondaryActive
        })
        _labelLocationText = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewBox
        })
        _buttonAgendaAdd = ButtonView(context, ButtonView.ButtonBuilder().apply {
            anchor = _viewBox
            setStyle(ButtonStyle.Icon)
            icon = IconFont.Icon.CalendarPlus
            size = BadgeContainer.defaultSize
        })
        // Both buttons send their clicks to this view, and onButtonClick tells them apart by
        // identity.
        _buttonAgendaAdd.setOnClickListener(this)
        _buttonAgendaRemove = ButtonView(context, ButtonView.ButtonBuilder().apply {
            anchor = _viewBox
            setStyle(ButtonStyle.Icon)
            icon = IconFont.Icon.CalendarMinusFull
            size = BadgeContainer.defaultSize
        })
        _buttonAgendaRemove.setOnClickListener(this)
    }

    override fun updateButtonVisibility() {
        val session = container as? ContainerSession
        // A button shows only when its command, called with true, returns true. A container that
        // is not a session, or a missing command, hides it. On click the same commands are run
        // with false.
        val showAgendaAdd = session?.opening?.execute(null, true) ?: false
        _buttonAgendaAdd.visibility = if (showAgendaAdd) View.VISIBLE else View.GONE
        val showAgendaRemove = session?.closing?.execute(null, true) ?: false
        _buttonAgendaRemove.visibility = if (showAgendaRemove) View.VISIBLE else View.GONE
    }

    override fun layoutSession(container: Container?) {
        // The parameter is not used; layout reads this.container, and a container that is not a
        // ContainerSession leaves every view where it was.
        val session = this.container as? ContainerSession ?: return

        // right is the x limit for text. With a width of 400 and a defaultSize of 16, it starts at
        // 384.
        var right = _viewBox.bounds.width - BadgeContainer.defaultSize
        if (session.isActive) {
            // Each button's left edge goes to right minus its frame width plus its own size, with
            // no vertical offset from its bounds.
            _buttonAgendaAdd.frame = _buttonAgendaAdd.bounds.offsetBy(right - _buttonAgendaAdd.frame.width + _buttonAgendaAdd.parameters.size, 0)
            _buttonAgendaRemove.frame = _buttonAgendaRemove.bounds.offsetBy(right - _buttonAgendaRemove.frame.width + _buttonAgendaRemove.parameters.size, 0)
            // Text width is then capped at the leftmost button edge, so the labels laid out next
            // stay left of both buttons.
            right = _buttonAgendaAdd.frame.leftMargin.coerceAtMost(_buttonAgendaRemove.frame.leftMargin)
        }

        // Both time labels are hidden first and shown again only when the owner has a time, so a
        // reused row does not keep values from an earlier session.
        _labelStarts.visibility = View.GONE
        _labelDuration.visibility = View.GONE
        var verticalOffset = 0
        val starts = session.owner
        val startsText = if (starts != null && starts.hasTime) DateFormat.getTimeInstance(DateFormat.SHORT).format(starts.date) else null
        startsText?.let { text ->
            setLabelText(_labelStarts, text, right - BadgeContainer.defaultSize)
            BaseFrameView.setViewFrame(_labelStarts, BaseFrameView.getViewBounds(_labelStarts).offsetBy(BadgeContainer.defaultSize, 0))
            _labelStarts.visibility = View.VISIBLE

            // Duration is computed only inside the start-time branch and only when both owner and
            // guest carry a time. It is guest minus owner in milliseconds; for example 5,400,000
            // ms becomes 5400 s, which formatElapsedTime prints as 1:30:00.
            var duration: Long? = null
            val offer = session.owner
            val accept = session.guest
            if (offer != null && accept != null && offer.hasTime && accept.hasTime) {
                duration = accept.date.time - offer.date.time
            }
            duration?.let {
                val timeText = DateUtils.formatElapsedTime(it / 1000)
                // The duration label sits sizeXs to the right of the start label, and its width is
                // whatever remains up to right.
                setLabelText(_labelDuration, timeText, right - (BaseFrameView.getViewFrame(_labelStarts).leftMargin + BaseFrameView.getViewFrame(_labelStarts).width) - Theme.sizeXs)
                BaseFrameView.setViewFrame(_labelDuration, BaseFrameView.getViewBounds(_labelDuration).offsetBy(BaseFrameView.getViewFrame(_labelStarts).leftMargin + BaseFrameView.getViewFrame(_labelStarts).width + Theme.sizeXs, 0))
                _labelDuration.visibility = View.VISIBLE
            }
            // The title starts sizeXs below the start label, or at 0 when no start time is shown.
            verticalOffset = BaseFrameView.getViewFrame(_labelStarts).topMargin + BaseFrameView.getViewFrame(_labelStarts).height + Theme.sizeXs
        }

        setLabelText(_labelTitle, session.title, right - BadgeContainer.defaultSize)
        BaseFrameView.setViewFrame(_labelTitle, BaseFrameView.getViewBounds(_labelTitle).offsetBy(BadgeContainer.defaultSize, verticalOffset))

        var bottom = BaseFrameView.getViewFrame(_labelTitle).topMargin + BaseFrameView.getViewFrame(_labelTitle).height

        // Once the text bottom reaches past the bottom of both buttons, the rows below no longer
        // share height with them, so right goes back to the full width minus the margin.
        if (session.isActive && bottom >= (_buttonAgendaAdd.frame.topMargin + _buttonAgendaAdd.frame.height) && bottom >= (_buttonAgendaRemove.frame.topMargin + _buttonAgendaRemove.frame.height)) {
            right = _viewBox.bounds.width - BadgeContainer.defaultSize
        }

        val speakers = ArrayList<String>()
        // Every note must be a ContainerSpeaker or the cast throws. Speakers whose formatted name
        // is null are skipped, and the rest are joined with a comma and a space.
        session.notes.forEach { note ->
            val speaker = note as ContainerSpeaker
            speaker.addCommand?.execute(null, false)
            ProfileFields.NameFormatter.formatName(speaker)?.let { name ->
                speakers += name
            }
        }
        _labelSpeakers.visibility = if (speakers.isEmpty()) View.GONE else View.VISIBLE
        if (_labelSpeakers.visibility == View.VISIBLE) {
            // The speaker row sits half a sizeXs under the title, a tighter gap than the other
            // rows use.
            verticalOffset = bottom + Theme.sizeXs / 2
            setLabelText(_labelSpeakers, TextUtils.join(", ", speakers), right - BadgeContainer.defaultSize)
            BaseFrameView.setViewFrame(_labelSpeakers, BaseFrameView.getViewBounds(_labelSpeakers).offsetBy(BadgeContainer.defaultSize, verticalOffset))

            bottom = BaseFrameView.getViewFrame(_labelSpeakers).topMargin + BaseFrameView.getViewFrame(_labelSpeakers).height
        }

        if (session.isActive && bottom >= (_buttonAgendaAdd.frame.topMargin + _buttonAgendaAdd.frame.height) && bottom >= (_buttonAgendaRemove.frame.topMargin + _buttonAgendaRemove.frame.height)) {
            right = _viewBox.bounds.width - BadgeContainer.defaultSize
        }

        // The location row appears only for a non-empty Location attribute, and the icon and the
        // text always share one visibility.
        _labelLocationIcon.visibility = if (session.getAttribute("Location")?.isNotEmpty() == true) View.VISIBLE else View.GONE
        _labelLocationText.visibility = _labelLocationIcon.visibility
        if (_labelLocationIcon.visibility == View.VISIBLE) {
            verticalOffset = bottom + Theme.sizeXs
            // The icon's y offset of 0 is only temporary; both views get their final topMargin in
            // the centering step below.
            BaseFrameView.setViewFrame(_labelLocationIcon, BaseFrameView.getViewBounds(_labelLocationIcon).offsetBy(BadgeContainer.defaultSize, 0))
            setLabelText(_labelLocationText, session.getAttribute("Location"), right - (BaseFrameView.getViewFrame(_labelLocationIcon).leftMargin + BaseFrameView.getViewFrame(_labelLocationIcon).width) - Theme.sizeXs)
            BaseFrameView.setViewFrame(_labelLocationText, BaseFrameView.getViewBounds(_labelLocationText).offsetBy(BaseFrameView.getViewFrame(_labelLocationIcon).leftMargin + BaseFrameView.getViewFrame(_labelLocationIcon).width + Theme.sizeXs, 0))

            val frameHeight = BaseFrameView.getViewFrame(_labelLocationIcon).height.coerceAtLeast(BaseFrameView.getViewFrame(_labelLocationText).height)

            // Center icon and text vertically on the taller of the two
            val iconCenterX = Bounds.centerOf(_labelLocationIcon)!!.x
            // Example: with verticalOffset 100, an icon 20 high and text 32 high, frameHeight is
            // 32 and centerY is 116. That puts the icon's top at 106 and the text's top at 100.
            val centerY = verticalOffset + frameHeight / 2
            Bounds.get(_labelLocationIcon).run {
                // Setting leftMargin from the saved center keeps x where it was, so only topMargin
                // actually changes.
                leftMargin = iconCenterX - width / 2
                topMargin = centerY - height / 2
                _labelLocationIcon.layoutParams = this
            }
            val textCenterX = Bounds.centerOf(_labelLocationText)!!.x
            Bounds.get(_labelLocationText).run {
                leftMargin = textCenterX - width / 2
                topMargin = centerY - height / 2
                _labelLocationText.layoutParams = this
            }
        }
    }

    override fun shiftButtonsUp() {
        super.shiftButtonsUp()
        // After the base shift, each agenda button moves up by its own size.
        _buttonAgendaAdd.frame = _buttonAgendaAdd.frame.offsetBy(0, -_buttonAgendaAdd.parameters.size)
        _buttonAgendaRemove.frame = _buttonAgendaRemove.frame.offsetBy(0, -_buttonAgendaRemove.parameters.size)
    }

    override fun onButtonClick(button: View) {
        // Base handling runs first. Then the matching command runs with false, and visibility is
        // recomputed so the shown button matches the command's state after it ran.
        super.onButtonClick(button)
        when (button) {
            _buttonAgendaAdd -> {
                val session = container as? ContainerSession
                session?.opening?.execute(null, false)
                updateButtonVisibility()
            }
            _buttonAgendaRemove -> {
                val session = container as? ContainerSession
                session?.closing?.execute(null, false)
                updateButtonVisibility()
            }
        }
    }
}
