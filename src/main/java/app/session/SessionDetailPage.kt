/*
 * Builds the detail page for one session: a title, a column of icon-and-text rows for time, date
 * and location, wrapped badges for each entry of the session's events, two agenda buttons, and
 * then cells for the session's children and notes stacked in the scroll content. setData must run
 * before initViews, because it fills the lateinit session and cells map that initViews reads and
 * writes. initViews lays everything out top to bottom by carrying a running yOffset, and ends by
 * sizing the scroll content to the final offset. The cells map is later walked by bindCells and
 * unbindCells to attach or detach each cell's container, and the agenda buttons call the session's
 * opening and closing actions, after which their visibility is recomputed.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import app.cells.CellFactory
import app.style.IconFont
import app.style.Theme
import app.widget.BadgeContainer
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.ButtonView
import app.widget.Insets2
import app.widget.LabeledText
import app.widget.TextLabel
import com.dgtl.events.R
import app.container.Container
import com.alsator.template.valueObjects.ContainerSession
import java.text.DateFormat
import kotlin.math.max

@SuppressLint("ViewConstructor")
class SessionDetailPage(container: Container, startPosition: Bounds, context: Context) : BaseTemplate(container, startPosition, context) {
    lateinit var session: ContainerSession

    /**
     * Maps each created cell view to the container it displays, in insertion order; filled only in
     * initViews and recreated empty by every setData call.
     */
    lateinit var cells: LinkedHashMap<BaseSessionView, Container>

    /**
     * Both buttons are created in initViews, so click handling and updateButtonVisibility must not
     * run before it.
     */
    lateinit var buttonAgendaAdd: ButtonView
    lateinit var buttonAgendaRemove: ButtonView

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)

        if (button == buttonAgendaAdd) clickAgendaButton(button)
        else if (button == buttonAgendaRemove) clickAgendaButton(button)
    }

    private fun clickAgendaButton(button: View) {
        if (button == buttonAgendaAdd) {
            session.opening?.run {
                // The second argument is false here and true in updateButtonVisibility, which uses
                // the result only to decide visibility.
                execute(null, false)
            }
        }

        if (button == buttonAgendaRemove) {
            session.closing?.run {
                execute(null, false)
            }
        }

        // The visibility of both buttons is recomputed after either action, since running one may
        // change which one should be offered.
        updateButtonVisibility()
    }

    override fun bindCells() {
        super.bindCells()

        for (cell in cells) {
            // Only empty slots are filled, so a cell that still holds a container keeps it.
            if (cell.key.container == null) cell.key.container = cell.value
        }
    }

    override fun unbindCells() {
        super.unbindCells()

        for (cell in cells) {
            if (cell.key.container != null) cell.key.container = null
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)

        // Throws ClassCastException if data is not a ContainerSession; any cells from an earlier
        // session are dropped from the map.
        session = data as ContainerSession
        cells = LinkedHashMap()
    }

    override fun initViews() {
        super.initViews()

        val clockIcon = IconFont.Icon.Clock

        // Title
        val badgeContainer = BadgeContainer(_viewScrollContent!!)
        val title = TextLabel(context, TextLabel.LabelParams().also {
            it.anchor = badgeContainer
            it.styleId = 5
            it.typeface = Theme.fontBold
            it.horizontalMargin = BadgeContainer.defaultSize
            it.text = session.title
        })

        val titleFrame = BaseFrameView.getViewFrame(title)
        // The next row starts one sizeXs below the title's bottom edge.
        var yOffset = titleFrame.topMargin + titleFrame.height + Theme.sizeXs

        // Icons and the texts shown next to them
        val icons = ArrayList<IconFont.Icon>()
        val textLabels = ArrayList<String>()

        // Time
        val start = session.owner
        // No time text is produced when owner is missing or has no time part.
        val startTime = if (start == null || !start.hasTime) null else DateFormat.getTimeInstance(DateFormat.SHORT).format(start.date)
        // The end time is added only when a start time exists, giving for example "9:00 - 10:30",
        // or just "9:00" when guest has no time.
        val time = if (startTime == null) {
            null
        } else {
            val times = ArrayList<String>()
            times.add(startTime)
            val end = session.guest
            val endTime = if (end == null || !end.hasTime) null else DateFormat.getTimeInstance(DateFormat.SHORT).format(end.date)
            if (endTime != null) times.add(endTime)
            TextUtils.join(" - ", times)
        }
        if (time != null) {
            icons.add(clockIcon)
            textLabels.add(time)
        }

        // Date
        val day = if (session.owner == null) null else DateFormat.getDateInstance(DateFormat.FULL).format(session.owner!!.date)
        if (day != null) {
            icons.add(IconFont.Icon.CalendarDays)
            textLabels.add(day)
        }

        // Location
        val location = session.getAttribute("Location")
        if (location != null) {
            icons.add(IconFont.Icon.LocationCheck)
            textLabels.add(location)
        }

        if (icons.isNotEmpty()) {
            yOffset += Theme.sizeXs

            val iconViews = ArrayList<TextLabel>()
            // Widest icon width, used as a shared column so all labels start at the same x.
            var width = 0
            for (icon in icons) {
                val iconView = TextLabel(context, TextLabel.LabelParams().also { p ->
                    p.anchor = badgeContainer
                    p.linkColor = Theme.colorSecondaryActive
                    p.fontStyle = icon
                })
                iconViews.add(iconView)
                // Every icon is first placed at x = defaultSize, so all share the same left edge
                // before centering.
                BaseFrameView.setViewFrame(iconView, BaseFrameView.getViewBounds(iconView).moveTo(BadgeContainer.defaultSize, 0))
                width = max(width, BaseFrameView.getViewFrame(iconView).width)
            }

            for (i in icons.indices) {
                // Spacing is added only between rows, not before the first.
                if (i > 0) yOffset += Theme.sizeXs

                val iconView: View = iconViews[i]
                // With icons left at 16, widest 24 and sizeXs 8, labels start at x = 48.
                val labelX = BaseFrameView.getViewFrame(iconView).leftMargin + width + Theme.sizeXs
                val textLabelView: View = TextLabel(
                    context,
                    TextLabel.LabelParams().also {
                        it.anchor = badgeContainer
                        it.layout =
                            Bounds(labelX, 0, badgeContainer.bounds.width - labelX - BadgeContainer.defaultSize, 99999)
                        it.text = textLabels[i]
                        if (icons[i] == clockIcon) it.typeface = Theme.fontBold
                    })

                val maxHeight = max(BaseFrameView.getViewFrame(iconView).height, BaseFrameView.getViewFrame(textLabelView).height)

                // Center the icon and its label vertically on the row
                val iconCenterX = BaseFrameView.getViewFrame(iconView).leftMargin + width / 2
                // Both views are centered on the taller one's midline: with yOffset 100, icon
                // height 24 and label height 40, centerY is 120, so the icon top is 108 and the
                // label top is 100.
                val centerY = yOffset + maxHeight / 2

                val iconParams = Bounds.get(iconView)
                // Centers the icon horizontally within the widest-icon column.
                iconParams.leftMargin = iconCenterX - iconParams.width / 2
                iconParams.topMargin = centerY - iconParams.height / 2
                iconView.layoutParams = iconParams

                val labelCenterX = Bounds.centerOf(textLabelView)!!.x
                val labelParams = Bounds.get(textLabelView)
                labelParams.leftMargin = labelCenterX - labelParams.width / 2
                labelParams.topMargin = centerY - labelParams.height / 2
                textLabelView.layoutParams = labelParams

                yOffset += maxHeight
            }
        }

        if (session.events.isNotEmpty()) {
            // Badges start two sizeXs below the icon rows, or below the title when there were
            // none.
            var rowY = Theme.sizeXs * 2 + yOffset
            var xOffset = BadgeContainer.defaultSize
            yOffset = rowY

            // Walk through all events, wrapping to a new row when the current one is full
            for (event in session.events) {
                // Each event entry must be a String, otherwise the cast throws.
                val newSpeaker = LabeledText(context, event as String)
                badgeContainer.addView(newSpeaker)

                val margin = BadgeContainer.defaultSize
                // The badge is sized first against the container bounds shifted right by the
                // margin, then moved to the current row position.
                newSpeaker.frame = (badgeContainer
                    .bounds
                    .offsetBy(margin, 0))
                newSpeaker.updateSize()

                newSpeaker.frame = newSpeaker.bounds.moveTo(xOffset, rowY)

                // check whether a new line has to be started
                val frame = newSpeaker.frame
                // Wraps when the badge's right edge passes the inner right margin: with container
                // width 300 and margin 16, a badge at x 200 with width 120 ends at 320 > 284 and
                // moves to x 16 on a new row.
                if (frame.leftMargin + frame.width > badgeContainer.bounds.width - margin) {
                    // The new row starts one sizeXs below the bottom of the last badge placed.
                    rowY = yOffset + Theme.sizeXs

                    newSpeaker.frame = (newSpeaker
                        .bounds
                        .moveTo(margin, rowY))
                }

                // New offsets
                val movedFrame = newSpeaker.frame
                // The next badge starts one sizeXs right of this one.
                xOffset = Theme.sizeXs + movedFrame.leftMargin + movedFrame.width
                val lastFrame = newSpeaker.frame
                yOffset = lastFrame.topMargin + lastFrame.height
            }
        }

        // Add buttons

        yOffset += Theme.sizeXs * 2
        buttonAgendaAdd = createButton(ButtonView.ButtonBuilder().also {
            it.anchor = badgeContainer
            it.setWidthStyle(3)
            it.topOffset = yOffset
            it.text = context.resources.getString(R.string.session_button_agenda_add)
        })

        // Button for deleting from agenda
        buttonAgendaRemove = createButton(ButtonView.ButtonBuilder().also {
            it.anchor = badgeContainer
            it.setWidthStyle(3)
            it.topOffset = yOffset
            it.text = context.resources.getString(R.string.session_button_agenda_remove)
        })

        // Inactive sessions start with both agenda buttons hidden.
        if (!session.isActive) {
            buttonAgendaAdd.hide()
            buttonAgendaRemove.hide()
        }

        // Arranged only after all title, row, badge and button views are added, so the container
        // frame read next reflects them all.
        badgeContainer.arrange()

        val containerFrame = badgeContainer.frame
        // From here offsets are in scroll-content coordinates, starting at the badge container's
        // bottom edge.
        yOffset = containerFrame.topMargin + containerFrame.height

        if (!session.children.isNullOrEmpty()) {
            yOffset += Theme.sizeXs

            for (i in 0 until session.children.size) {
                val child = session.children[i] as Container
                // Add the child view
                val cell = CellFactory.createCell(context, child)
                _viewScrollContent!!.addView(cell)
                // Recording the pair lets bindCells and unbindCells later attach or detach this
                // container.
                cells[cell] = child

                cell.setPadding(Insets2(Theme.sizeXs, Theme.paddingLarge, Theme.sizeXs, Theme.sizeTiny))

                // First and last flags are set per list, so children and notes each get their own
                // first and last cell.
                cell.isFirst = i == 0
                cell.isLast = i == session.children.size - 1

                // The height is given as 0; the offset then advances by whatever height the cell's
                // frame reports after its container is assigned.
                cell.frame = Bounds(0, yOffset, _viewScrollContent!!.bounds.width, 0)

                cell.container = child

                // Increase the offset
                val cellFrame = cell.frame
                yOffset = cellFrame.topMargin + cellFrame.height
            }
        }

        if (session.notes.isNotEmpty()) {
            yOffset += Theme.sizeXs

            for (i in 0 until session.notes.size) {
                val speaker = session.notes[i] as Container
                // Add the speaker view
                val cell = CellFactory.createCell(context, speaker)
                _viewScrollContent!!.addView(cell)
                cells[cell] = speaker

                cell.setPadding(Insets2(Theme.sizeXs, Theme.paddingLarge, Theme.sizeXs, Theme.sizeTiny))

                cell.isFirst = i == 0
                cell.isLast = i == session.notes.size - 1

                cell.frame = Bounds(0, yOffset, _viewScrollContent!!.bounds.width, 0)

                cell.container = speaker

                // Increase the offset
                val cellFrame = cell.frame
                yOffset = cellFrame.topMargin + cellFrame.height
            }
        }

        // The scroll content spans the scroll view's width and is as tall as everything placed, so
        // the whole page can be scrolled.
        _viewScrollContent!!.frame = Bounds(0, 0, BaseFrameView.getViewFrame(_viewScroll!!).width, yOffset)
    }

    override fun updateButtonVisibility() {
        // A button is shown only when the action exists and its check returns true; a null action
        // hides it.
        buttonAgendaAdd.visibility = if (session.opening?.execute(null, true) == true) View.VISIBLE else View.GONE
        buttonAgendaRemove.visibility = if (session.closing?.execute(null, true) == true) View.VISIBLE else View.GONE
    }
}
