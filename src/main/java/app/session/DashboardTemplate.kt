/*
 * Builds the dashboard in the scroll content: initViews creates the user card and profile button
 * once, and each loadData lays them out from the top and rebuilds one cell for every item that is
 * not hidden. A running y offset stacks the card, button and cells, then sizes the scroll content
 * to hold them. setData must run before initViews, because the card is built from dashboard.user.
 * The cell list is shared by loadData, releaseCells, unload and onButtonClick, which runs the
 * profile command or the tapped cell's run command.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.cells.CellFactory
import app.container.Container
import app.style.Theme
import app.widget.Bounds
import app.widget.ButtonView
import app.widget.UserCard
import com.alsator.template.valueObjects.ContainerDashboard
import com.dgtl.events.R

/** The dashboard: the user's card with a button to the profile, then the dashboard's visible items. */
@SuppressLint("ViewConstructor")
class DashboardTemplate(container: Container, bounds: Bounds, context: Context) : BaseTemplate(container, bounds, context) {

    lateinit var dashboard: ContainerDashboard
    lateinit var _viewCard: UserCard
    lateinit var _buttonProfile: ButtonView
    /**
     * Cells now in the scroll content. releaseCells empties it before each rebuild, so a second
     * loadData does not add duplicates.
     */
    lateinit var _cells: MutableList<BaseSessionView>

    override fun setData(data: Any?) {
        super.setData(data)
        dashboard = data as ContainerDashboard
    }

    override fun initViews() {
        super.initViews()
        _viewCard = UserCard(context, dashboard.user)
        _viewScrollContent.addView(_viewCard)
        _buttonProfile = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            text = context.resources.getString(R.string.dashboard_button_profile)
            horizontalMargin = Theme.paddingLarge
        })
        _cells = mutableListOf()
    }

    override fun loadData() {
        super.loadData()
        val width = _viewScrollContent.frame.width
        // The frame is given height 0; the button is then placed from the card's frame as it
        // stands after load().
        _viewCard.frame = Bounds(0, Theme.sizeXs * 2, width, 0)
        _viewCard.load()
        _buttonProfile.frame = _buttonProfile.frame.moveTo(_buttonProfile.frame.leftMargin, _viewCard.frame.topMargin + _viewCard.frame.height)
        var y = _buttonProfile.frame.topMargin + _buttonProfile.frame.height + Theme.sizeXs

        releaseCells()
        for (item in dashboard.items.filter { !it.isHidden }) {
            val cell = CellFactory.createCell(context, item)
            _viewScrollContent.addView(cell)
            cell.frame = Bounds(0, y, width, 0)
            cell.container = item
            cell.setOnClickListener(this)
            _cells.add(cell)
            // Each cell's top is the running y, and y grows by that cell's frame height, so cells
            // stack without gaps.
            y += cell.frame.height
        }
        _viewScrollContent.frame = Bounds(0, 0, width, y + Theme.sizeXs * 2)
    }

    fun releaseCells() {
        for (cell in _cells) {
            cell.container = null
            _viewScrollContent.removeView(cell)
        }
        _cells.clear()
    }

    override fun unload() {
        releaseCells()
        super.unload()
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        if (view === _buttonProfile) {
            dashboard.profileCommand?.execute(null, false)
        } else if (view is BaseSessionView && view in _cells) {
            view.container?.runCommand?.execute(null, false)
        }
    }
}
