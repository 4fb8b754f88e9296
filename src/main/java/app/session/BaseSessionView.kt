package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import app.container.Container
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.Insets2
import app.widget.TextLabel

/**
 * Base of list and detail cells: a white box (_viewBox) inset by margin and padding, laid out
 * from the container each time one is set; the cell's height follows the box.
 */
@SuppressLint("ViewConstructor")
open class BaseSessionView(context: Context) : BaseFrameView(context) {

    lateinit var _viewBox: BaseFrameView
    private var margin = Insets2()
    private var padding = Insets2()
    var isFirst = true
    var isLast = true
    /** Setting it opens the container as a cell (its handlers add the cell's commands and data) and releases the previous one. */
    var container: Container? = null
        set(value) {
            if (value !== field) {
                field?.releaseCommand?.execute(true, false)
                field = value
                value?.openCommand?.execute(true, false)
                value?.addCommand?.execute(true, false)
            }
            if (value != null) updateLayout()
        }

    init {
        _viewBox = BaseFrameView(context)
        addView(_viewBox)
        initViews()
    }

    fun setMargin(margin: Insets2) {
        this.margin = margin
    }

    fun setPadding(padding: Insets2) {
        this.padding = padding
    }

    /** Creates the views inside _viewBox. */
    open fun initViews() {
    }

    open fun updateButtonVisibility() {
    }

    /** Places the views inside _viewBox, starting at the top (0); the box is sized afterwards. */
    open fun layoutSession(container: Container?) {
    }

    open fun shiftButtonsUp() {
    }

    /** Sets the label's text and sizes it to its text within maxWidth, at the origin. */
    fun setLabelText(label: TextLabel, text: String?, maxWidth: Int) {
        label.text = text
        BaseFrameView.setViewFrame(label, Bounds(0, 0, maxWidth, 99999))
        label.updateLayout()
    }

    /** Lays the box out from the container and sizes the cell to fit it. */
    fun updateLayout() {
        val width = frame.width
        val boxWidth = width - padding.left - padding.right
        _viewBox.frame = Bounds(padding.left, margin.top, boxWidth, 0)
        updateButtonVisibility()
        layoutSession(container)
        shiftButtonsUp()

        // The visible content is moved so that it starts padding.top below the box top.
        val visible = (0 until _viewBox.childCount).map { _viewBox.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
        val shift = padding.top - (visible.minOfOrNull { Bounds.get(it).topMargin } ?: 0)
        for (child in visible) Bounds.set(child, Bounds.get(child).offsetBy(0, shift))
        val bottom = visible.maxOfOrNull { Bounds.get(it).topMargin + Bounds.get(it).height } ?: 0
        val boxHeight = bottom + padding.bottom
        _viewBox.frame = Bounds(padding.left, margin.top, boxWidth, boxHeight)

        // Joined rows of a group round only the outer corners.
        val top = if (isFirst) Theme.sizeDisplay.toFloat() else 0f
        val end = if (isLast) Theme.sizeDisplay.toFloat() else 0f
        BaseFrameView.ViewHelper.setRoundedBackground(_viewBox, Color.WHITE, adjustedRadii = arrayListOf(top, top, end, end))
        val height = margin.top + boxHeight + margin.bottom
        val params = layoutParams
        if (params != null && params !is Bounds) {
            // A ListView owns its rows' params (AbsListView.LayoutParams); only their height changes.
            params.height = height
            minimumHeight = height
            layoutParams = params
        } else {
            frame = Bounds(frame.leftMargin, frame.topMargin, width, height)
        }
    }
}
