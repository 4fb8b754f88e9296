/*
 * Shows the entries of a container as a scrolling Android list, with an icon-and-text placeholder
 * when nothing is visible. loadData, and changes to the "containers" property, lead to
 * loadContainers. loadContainers builds one list per section without hidden entries and hands them
 * to updateEmptyLabels. updateEmptyLabels lays out the placeholder, creates the adapter on first
 * use and refills it with all sections flattened. The adapter picks a cell per entry through
 * CellFactory and joins adjacent rows that share an ownerId, while the scroll position saved on
 * destroy is restored on the next refill.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import app.style.IconFont
import app.style.Theme
import app.widget.BadgeContainer
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.Insets2
import app.widget.TextLabel
import app.cells.CellFactory
import com.alsator.template.valueObjects.ContainerList
import app.container.Container
import app.cells.ViewType
import java.beans.PropertyChangeEvent

@SuppressLint("ViewConstructor")
open class ContainerListTemplate(container: Container, bounds: Bounds, context: Context) 
    : BaseTemplate(container, bounds, context), AbsListView.RecyclerListener {
    companion object {
        const val DEFAULT_INDEX = 0
    }
    
    /**
     * One inner list per section, in the same order as _sections; filled by loadContainers and
     * reset by setData.
     */
    lateinit var _containers: List<List<Container>>
    lateinit var _emptyBox: BadgeContainer
    lateinit var _emptyLabelIcon: TextLabel
    lateinit var _emptyLabelText: TextLabel
    final override val isEditable: Boolean
        get() = false
    /**
     * A null entry stands for the single unnamed group used when buildSections returns no titles.
     */
    lateinit var _sections: List<String?>
    lateinit var _viewTable: ListView
    /**
     * Holds the handler of the most recently scheduled reload so propertyChange can cancel it
     * before scheduling another.
     */
    var reloadHandler: Handler? = null
    /**
     * savedPosition and savedOffset come from saveScrollPosition and are applied by
     * updateEmptyLabels through setSelectionFromTop.
     */
    var savedPosition = 0
    var savedOffset = 0
    
    open fun collectItems(): List<Container> {
        return (container as? ContainerList)?.containers ?: emptyList()
    }
    
    /**
     * Subclasses return section titles and a list of entries per title; the second list must have
     * at least as many elements as the first, since loadContainers indexes it by section.
     */
    open fun buildSections(): Pair<List<String>, List<List<Container>>> {
        return Pair(emptyList(), emptyList()) // Default: no sections
    }
    
    open fun loadContainers() {
        _sections = emptyList()
        _containers = emptyList()
        
        val (sections, sectionContainers) = buildSections()
        
        // Sections take priority; collectItems is consulted only when buildSections gives no
        // titles.
        if (sections.isNotEmpty()) {
            // Handle with sections
            _sections = sections
            
            val modifiableSectionContainers = mutableListOf<List<Container>>()
            for (i in _sections.indices) {
                // Hidden entries are dropped per section, so a section can end up empty while its
                // title is still kept.
                modifiableSectionContainers.add(
                    sectionContainers[i]
                        .filter { !it.isHidden }
                        .toList()
                )
            }
            
            _containers = modifiableSectionContainers
            
            updateEmptyLabels()
        } else {
            // Handle without sections - use all items as a single group
            val items = collectItems()
                .filter { !it.isHidden }
            
            _sections = listOf(null)
            _containers = listOf(items)
            
            updateEmptyLabels()
        }
    }
    
    fun updateEmptyLabels() {
        val containerList = container as? ContainerList
        // Also true when every section was filtered down to nothing, for example two sections
        // holding only hidden entries.
        val isEmpty = _containers.all { it.isEmpty() }
        
        if (containerList != null && isEmpty) {
            // Icon
            val emptyIcon = containerList.emptyIcon
            if (emptyIcon != IconFont.Icon.Unknown) {
                _emptyLabelIcon.text = IconFont.IconLookup.getIconGlyph(emptyIcon)
                
                // The label first gets the box width less two badge sizes and is re-laid out, so
                // its frame reflects the measured glyph.
                val maxWidth = _emptyBox.bounds.width - 2 * BadgeContainer.defaultSize
                BaseFrameView.setViewFrame(_emptyLabelIcon, Bounds(0, 0, maxWidth, 99999))
                _emptyLabelIcon.updateLayout()
                
                // The icon becomes a square whose side is max(width, height) plus 8 * sizeXs, and
                // a corner radius of half that side makes its background a circle; for a 120 by
                // 100 glyph the side is 120 + 8 * sizeXs.
                val length = Math.max(BaseFrameView.getViewFrame(_emptyLabelIcon).width, BaseFrameView.getViewFrame(_emptyLabelIcon).height)
                val lengthWithOffset = Theme.sizeXs * 8 + length
                
                BaseFrameView.setViewFrame(_emptyLabelIcon, Bounds(0, 0, lengthWithOffset, lengthWithOffset))
                BaseFrameView.setBackground(
                    _emptyLabelIcon,
                    Theme.colorBackground,
                    cornerRadius = BaseFrameView.getViewFrame(_emptyLabelIcon).width / 2
                )
                
                // Center horizontally in the box, aligned to its top
                val iconCenterX = _emptyBox.bounds.center().x
                val iconCenterY = BaseFrameView.getViewFrame(_emptyLabelIcon).height / 2
                val iconParams = Bounds.get(_emptyLabelIcon)
                iconParams.leftMargin = iconCenterX - iconParams.width / 2
                iconParams.topMargin = iconCenterY - iconParams.height / 2
                _emptyLabelIcon.layoutParams = iconParams
                _emptyLabelIcon.visibility = View.VISIBLE
            } else {
                _emptyLabelIcon.visibility = View.GONE
            }
            
            // Text
            val emptyText = containerList.emptyText
            if (emptyText != null) {
                _emptyLabelText.text = emptyText
                
                val maxWidth = _emptyBox.bounds.width - 2 * BadgeContainer.defaultSize
                BaseFrameView.setViewFrame(_emptyLabelText, Bounds(0, 0, maxWidth, 99999))
                _emptyLabelText.updateLayout()
                
                val textCenterX = _emptyBox.bounds.center().x
                // With the icon shown, the offset is its bottom edge plus 5 * sizeXs plus half the
                // text height; subtracting half the height again below puts the text's top 5 *
                // sizeXs under the icon.
                val iconOffset = if (_emptyLabelIcon.visibility != View.VISIBLE) {
                    0
                } else {
                    val iconFrame = BaseFrameView.getViewFrame(_emptyLabelIcon)
                    iconFrame.topMargin + iconFrame.height + Theme.sizeXs * 5 + BaseFrameView.getViewFrame(_emptyLabelText).height / 2
                }

                // Center horizontally in the box, below the icon if shown
                val textParams = Bounds.get(_emptyLabelText)
                textParams.leftMargin = textCenterX - textParams.width / 2
                textParams.topMargin = iconOffset - textParams.height / 2
                _emptyLabelText.layoutParams = textParams
                _emptyLabelText.visibility = View.VISIBLE
            } else {
                _emptyLabelText.visibility = View.GONE
            }
            
            // Box
            _emptyBox.visibility = View.VISIBLE
            _emptyBox.stackChildren(Theme.sizeXs * 2, Theme.sizeXs * 4)
        } else {
            // The placeholder is hidden whenever the container is not a ContainerList or any
            // section has an entry.
            _emptyBox.visibility = View.GONE
        }
        
        // Update list
        if (_viewTable.adapter == null) {
            _viewTable.adapter = ListAdapterContainers(context, ContainerSelectListener { item ->
                beforeItemSelected()
                container.selectCommand?.execute(item, false)
            })
        }
        
        // Section boundaries are not passed to the adapter; it sees one flat list in section
        // order.
        val allContainers = mutableListOf<Container>()
        for (sectionContainers in _containers) {
            allContainers.addAll(sectionContainers)
        }
        (_viewTable.adapter as ListAdapterContainers).apply {
            containers.clear()
            containers.addAll(allContainers)
            notifyDataSetChanged()
        }
        
        // Position 0 is not restored, and a saved position at or past the end of the new list is
        // ignored.
        if (savedPosition > 0 && allContainers.size > savedPosition) {
            _viewTable.setSelectionFromTop(savedPosition, savedOffset)
        }
    }
    
    override fun initViews() {
        super.initViews()
        
        // Table
        _viewTable = ListView(context)
        addView(_viewTable)
        _viewTable.setBackgroundColor(Theme.colorSurface)
        _viewTable.setDividerHeight(0)
        // Lets onMovedToScrapHeap detach containers from rows that leave the screen.
        _viewTable.setRecyclerListener(this)
        
        // Empty Box
        _emptyBox = BadgeContainer(this)
        
        // - Icon
        val iconParameters = TextLabel.LabelParams()
        iconParameters.anchor = _emptyBox
        iconParameters.fontStyle = IconFont.Icon.Image
        iconParameters.textSize = Theme.ThemeHelpers.spToPx(context, 100F)
        iconParameters.gravity = Gravity.CENTER
        _emptyLabelIcon = TextLabel(context, iconParameters)
        
        // - Text
        val textParameters = TextLabel.LabelParams()
        textParameters.anchor = _emptyBox
        textParameters.gravity = Gravity.CENTER
        _emptyLabelText = TextLabel(context, textParameters)
    }
    
    override fun onViewEvent(event: BaseFrameView.ViewEvent) {
        super.onViewEvent(event)
        
        // The list is resized to contentBounds on every view event this template receives.
        BaseFrameView.setViewFrame(_viewTable, contentBounds())
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // The scroll position is read before the adapter is detached, while the rows are still
        // children of the list.
        saveScrollPosition()
        _viewTable.adapter = null
    }
    
    fun saveScrollPosition() {
        // With no rows on screen there is nothing to measure, so the previously saved values are
        // kept.
        if (_viewTable.childCount == 0) return
        
        val firstView = _viewTable.getChildAt(0)
        savedPosition = _viewTable.firstVisiblePosition
        // The offset is the first visible row's top relative to the list's top padding, the form
        // setSelectionFromTop takes.
        savedOffset = firstView?.top?.minus(_viewTable.paddingTop) ?: 0
    }
    
    /**
     * Clearing the container unlinks a recycled row from its old entry until getView binds a new
     * one.
     */
    final override fun onMovedToScrapHeap(view: View) {
        (view as? BaseSessionView)?.container = null
    }
    
    override fun propertyChange(event: PropertyChangeEvent?) {
        if (event?.source === container && container is ContainerList && event?.propertyName == "containers") {
            // Reload shortly after on the main thread
            reloadHandler?.removeCallbacksAndMessages(null)
            reloadHandler = Handler(Looper.getMainLooper()).also {
                it.postDelayed({ loadContainers() }, 10)
            }
        }
    }
    
    override fun setData(data: Any?) {
        super.setData(data)
        // Resets both lists so they are initialized before loadData runs loadContainers.
        _sections = emptyList()
        _containers = emptyList()
    }
    
    override fun loadData() {
        super.loadData()
        loadContainers()
    }
    
    fun interface ContainerSelectListener {
        fun onContainerSelected(container: Container?)
    }
    
    /**
     * getCount and getView read the containers list filled by updateEmptyLabels, not the list
     * passed to ArrayAdapter.
     */
    class ListAdapterContainers(
        context: Context, 
        val listener: ContainerSelectListener?
    ) : ArrayAdapter<Container>(context, -1, ArrayList<Container>()), View.OnClickListener {
        val containers = ArrayList<Container>()
        
        /**
         * One type per ViewType value keeps every ordinal from getItemViewType in range, so
         * recycled rows come back only to rows of the same cell type.
         */
        override fun getViewTypeCount(): Int {
            return ViewType.values().size
        }
        
        override fun getItemViewType(position: Int): Int {
            return CellFactory.cellType(containers[position]).ordinal
        }
        
        /**
         * Ids are positions, so they change whenever the list is refilled.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
        
        override fun getCount(): Int {
            return containers.size
        }
        
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val container = containers[position]
            val view = convertView as BaseSessionView?
                ?: CellFactory.createCell(context, container)
            
            // A recycled view already has this adapter as click listener, so it is set only on
            // newly created cells.
            if (convertView == null) {
                view.setOnClickListener(this)
            }
            
            // Every row except the first gets sizeXs of spacing before it.
            val margin = Insets2(
                if (position > 0) Theme.sizeXs else 0, 
                0, 
                0, 
                0
            )
            val padding = Insets2(
                Theme.sizeXs, 
                Theme.paddingLarge, 
                Theme.sizeXs, 
                Theme.sizeTiny
            )
            
            var isFirstRow = true
            var isLastRow = true
            
            // Rows of the same group are joined without spacing
            val containerGroup = container.ownerId
            // Rows with the same non-null ownerId form one joined group: for ownerIds A, A, B the
            // first row is first but not last with no margin, the second is last but not first
            // with its margin cleared, and the third is both first and last with sizeXs margin.
            if (containerGroup != null && containers.size > 1) {
                val previousContainer = if (position > 0) containers[position - 1] else null
                if (previousContainer?.ownerId == containerGroup) {
                    isFirstRow = false
                    margin.top = 0
                }
                
                val nextContainer = if (position < containers.size - 1) containers[position + 1] else null
                if (nextContainer?.ownerId == containerGroup) {
                    isLastRow = false
                }
            }

            view.frame = Bounds(0, 0, parent.width, 0)
            view.setMargin(margin)
            view.setPadding(padding)
            view.isFirst = isFirstRow
            view.isLast = isLastRow
            view.container = container
            
            return view
        }
        
        override fun onClick(view: View) {
            // Reports the entry currently bound to the clicked row, which is null once the row has
            // been moved to the scrap heap.
            listener?.onContainerSelected((view as BaseSessionView).container)
        }
    }
}
