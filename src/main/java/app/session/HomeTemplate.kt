/*
 * Shows the home container's non-hidden child containers in a full-size ListView, using the
 * adapter from ContainerListTemplate. Selecting a row calls beforeItemSelected and then the
 * container's select command with that item. The adapter's list is refilled on every loadData and
 * again on each "containers" property change, posted to the view's thread.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import app.container.Container
import app.widget.Bounds
import com.alsator.template.valueObjects.ContainerHome
import java.beans.PropertyChangeEvent

/** The home screen: the home's containers as rows; a tapped row is run. */
@SuppressLint("ViewConstructor")
class HomeTemplate(container: Container, frame: Bounds, context: Context) : BaseTemplate(container, frame, context) {

    lateinit var listView: ListView
    lateinit var adapter: ContainerListTemplate.ListAdapterContainers

    override fun initViews() {
        super.initViews()
        adapter = ContainerListTemplate.ListAdapterContainers(context) { item ->
            beforeItemSelected()
            container.selectCommand?.execute(item, false)
        }
        listView = ListView(context)
        listView.dividerHeight = 0
        listView.adapter = adapter
        addView(listView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun loadData() {
        super.loadData()
        showContainers()
    }

    fun showContainers() {
        adapter.containers.clear()
        // The list is cleared and refilled rather than appended to, so repeated calls leave no
        // duplicates. The cast requires a ContainerHome.
        adapter.containers.addAll((container as ContainerHome).containers.filter { !it.isHidden })
        adapter.notifyDataSetChanged()
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        super.propertyChange(event)
        if (event?.propertyName == "containers") post { showContainers() }
    }
}
