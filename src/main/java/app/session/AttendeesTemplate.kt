package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import app.container.Container
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.LabeledEditText
import com.alsator.template.valueObjects.ContainerAttendees
import com.dgtl.events.R

/** The attendee list with a search field above it; typing filters the list by name. */
@SuppressLint("ViewConstructor")
class AttendeesTemplate(container: Container, bounds: Bounds, context: Context) : ContainerListTemplate(container, bounds, context) {

    lateinit var _viewSearch: LabeledEditText

    override fun initViews() {
        super.initViews()
        _viewSearch = createEditText(LabeledEditText.EditTextParams().apply {
            anchor = this@AttendeesTemplate
            hint = context.resources.getString(R.string.attendees_search_placeholder)
        })
    }

    override fun onViewEvent(event: ViewEvent) {
        super.onViewEvent(event)
        // The field sits at the top of the content, the list below it.
        val content = contentBounds()
        val height = BaseFrameView.getViewFrame(_viewSearch).height
        BaseFrameView.setViewFrame(_viewSearch, Bounds(content.leftMargin + Theme.sizeXs, content.topMargin + Theme.sizeXs, content.width - Theme.sizeXs * 2, height))
        val top = height + Theme.sizeXs * 2
        BaseFrameView.setViewFrame(_viewTable, Bounds(content.leftMargin, content.topMargin + top, content.width, content.height - top))
    }

    override fun afterTextChanged(s: Editable) {
        if (_textFieldCurrent !== _viewSearch) return
        // The list is rebuilt by its handler and comes back as a "containers" change.
        (container as ContainerAttendees).searchText = s.toString()
        container.addCommand?.execute(false, false)
    }
}
