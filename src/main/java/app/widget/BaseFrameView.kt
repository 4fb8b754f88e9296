/*
 * Provides a FrameLayout base for the widgets that extend it. The constructor passes the data to
 * setData, applies the optional frame, then calls configureView and init, so a subclass stores its
 * data before it builds its children and receives ViewCreated last. Geometry is read and written
 * through Bounds objects that serve as layout params, and once the view is created, a frame change
 * that alters the size raises BoundsChanged. The class registers itself as the click, focus and
 * text listener on the buttons and fields it creates, sends clicks to onButtonClick and tracks the
 * focused text field.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat

@SuppressLint("ViewConstructor")
open class BaseFrameView(context: Context, frame: Bounds? = null, data: Any?): FrameLayout(context),
    View.OnClickListener, View.OnFocusChangeListener, TextWatcher, CompoundButton.OnCheckedChangeListener {

    /**
     * This constructor is for views without data; the frame defaults to an empty Bounds instead of
     * null, so it is always applied as layout params.
     */
    constructor(context: Context, frame: Bounds = Bounds()) : this(context, frame, null)

    enum class ViewEvent { ViewCreated, BoundsChanged, KeyboardChanged }
    interface CustomViewListener {

    }

    companion object {
        const val DEFAULT_FLAG = 0

        /**
         * The view is removed only when its parent is a ViewGroup; a view with no parent is left
         * as it is.
         */
        fun detachFromParent(removeView: View) {
            val parent = removeView.parent
            val viewGroup: ViewGroup? = if (parent is ViewGroup) parent else null
            viewGroup?.removeView(removeView)
        }

        fun setBackground(view: View, backgroundColor: Int = 0, borderWidth: Int = 0, borderColor: Int = 0, cornerRadius: Int = 0) {
            ViewHelper.setRoundedBackground(view, backgroundColor, borderWidth, borderColor, cornerRadius)
        }

        /**
         * Moves the view so its center falls on position and keeps its size: a 40x20 view centered
         * at (100, 50) gets left margin 80 and top margin 40. Integer division drops half a pixel
         * for odd sizes.
         */
        fun setViewCenter(view: View, position: Point2) {
            val params = Bounds.get(view)
            params.leftMargin = position.x - params.width / 2
            params.topMargin = position.y - params.height / 2
            view.layoutParams = params
        }

        fun getViewBounds(forView: View): Bounds {
            return Bounds.bounds(forView)
        }

        fun getViewFrame(forView: View): Bounds {
            return Bounds.get(forView)
        }

        fun setViewFrame(view: View, frame: Bounds) {
            Bounds.set(view, frame)
        }

    }

    object ViewHelper {
        fun measureView(view: View, width: Int): Size {
            // A positive width caps the measured width (AT_MOST), while the height is never
            // constrained; a width of 0 or less lets both dimensions take their natural size.
            val spec = View.MeasureSpec.makeMeasureSpec(width, if (width > 0) View.MeasureSpec.AT_MOST else View.MeasureSpec.UNSPECIFIED )
            view.measure(spec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED ))
            return Size(view.measuredWidth, view.measuredHeight)
        }

        fun setRoundedBackground(
            view: View,
            backgroundColor: Int = DEFAULT_FLAG,
            borderWidth: Int = DEFAULT_FLAG,
            borderColor: Int = DEFAULT_FLAG,
            cornerRadius: Int = DEFAULT_FLAG,
            adjustedRadii: ArrayList<Float>? = null
        ) {
            val shape = GradientDrawable()
            // One radius for all corners, else a radius per corner
            if (cornerRadius > 0 || ((adjustedRadii != null && adjustedRadii.size == 4 ) && (adjustedRadii[0] == adjustedRadii[1] && adjustedRadii[0] == adjustedRadii[2] && adjustedRadii[0] == adjustedRadii[3]))) {
                // When cornerRadius is positive and a four-value list is also given, the list's
                // first value is used even if the four values differ.
                val r = if (adjustedRadii != null && adjustedRadii.size == 4 ) adjustedRadii[0] else cornerRadius.toFloat()
                shape.cornerRadius = r
                // Clipping to the outline keeps the content inside the rounded corners.
                view.clipToOutline = true
            } else if (adjustedRadii != null && adjustedRadii.size == 4 ) {
                shape.shape = GradientDrawable.RECTANGLE
                // GradientDrawable expects eight values, an x and a y radius for each corner in
                // the order top-left, top-right, bottom-right, bottom-left, so each list value is
                // written twice.
                shape.cornerRadii = listOf(adjustedRadii[0], adjustedRadii[0], adjustedRadii[1], adjustedRadii[1] ,adjustedRadii[2], adjustedRadii[2] ,adjustedRadii[3], adjustedRadii[3]
                        ).toFloatArray()
                view.clipToOutline = true
            }
            // With no positive radius and no four-value list, the shape stays square and clipping
            // is left unchanged; a zero color gives a transparent fill and a zero border width
            // draws no border.
            shape.setColor(backgroundColor)
            shape.setStroke(borderWidth, borderColor)
            view.background = shape
        }
    }

    var loaded = false
    /**
     * Set by init; before that, frame changes raise no BoundsChanged event.
     */
    var _isCreated = false
    /**
     * Holds the EditText that has focus, as recorded by onFocusChange; it is null when no watched
     * field has focus.
     */
    var _textFieldCurrent: EditText? = null
    var visible = false
    var customViewListener: CustomViewListener? = null

    init {
        // setData runs before configureView so a subclass can build its children from the data;
        // because this block runs inside the base constructor, subclass properties that have
        // initializers are not yet assigned here.
        setData(data)
        if ( frame != null ) { layoutParams = frame; minimumHeight = frame.height; minimumWidth = frame.width }
        configureView()
        init()
    }

    open fun configureView() {
        clipChildren = true
        isClickable = false
    }

    open fun init() {
        _isCreated = true
        onViewEvent(ViewEvent.ViewCreated)
    }

    fun removeFromParent() {
        getParentView()?.removeView(this)
    }
    val bounds: Bounds
        get() { return Bounds.bounds(this) }
    var center: Point2
        get() { return frame.center() }
        set(value) {
            // The current width and height are kept, and the frame moves so that value becomes its
            // center.
            val params = Bounds.get(this)
            val width = params.width
            val height = params.height
            frame = Bounds(value.x - width / 2, value.y - height / 2, width, height)
        }
    var frame: Bounds
        get() {
            return Bounds.get(this)
        }
        set(value) {
            // The old size is read before layoutParams is replaced so that a change in size can be
            // detected; moving the view without resizing it raises no event.
            val oldFrame = Bounds.bounds(this)
            layoutParams = value
            minimumHeight = value.height
            minimumWidth = value.width

            if ( _isCreated && (oldFrame.width != value.width || oldFrame.height != value.height) ) {
                onViewEvent(ViewEvent.BoundsChanged)
            }
        }

    open fun setData(data: Any?) {
    }

    fun getParentView(): ViewGroup? {
        return if ( parent != null ) {
            if ( parent is ViewGroup ) return parent as ViewGroup
            null
        } else { null }
    }

    fun createButton(buttonView: ButtonView.ButtonBuilder): ButtonView {
        var button = ButtonView(context, buttonView)
        button.setOnClickListener(this)
        return button
    }

    open fun onButtonClick(view: View) {

    }

    /**
     * This method is final, so clicks from buttons made by createButton reach subclasses only
     * through onButtonClick.
     */
    final override fun onClick(view: View) {
        onButtonClick(view)
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Losing focus clears the tracked field whichever view lost it; gaining focus records the
        // view only when it is an EditText.
        if ( !hasFocus ) {
            _textFieldCurrent = null
            return
        }
        if ( view !is EditText ) return
        _textFieldCurrent = view
    }

    fun createImage(resourceId: Int): ImageView {
        var drawable = ContextCompat.getDrawable(context, resourceId) as BitmapDrawable
        var imageView = ImageView(context)
        imageView.setImageDrawable(drawable)
        // The image view is placed at the origin and sized to the drawable's intrinsic width and
        // height.
        Bounds.set(imageView, Bounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight))
        return imageView

    }

    fun createEditText(editTextParams: LabeledEditText.EditTextParams): LabeledEditText {
        val editText = LabeledEditText(context, editTextParams)
        // The new field reports focus and text changes to this view, so onFocusChange can track it
        // and the TextWatcher hooks see its edits.
        editText.onFocusChangeListener = this
        editText.addTextChangedListener(this)
        return editText
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(listener)
        // Clickability follows the listener: it undoes the false set in configureView only while a
        // listener is attached.
        isClickable = listener != null
    }

    open fun load() {
        loaded = true
        onLoaded()
    }

    open fun onLoaded() {

    }

    open fun onViewEvent(event: ViewEvent) {
    }

    /**
     * Writes newValue only when it differs from the current text after trimming, with empty
     * strings treated as null. Current "abc " and new "abc" leave the field unchanged, as do
     * current "" and new null. When a write happens, the untrimmed newValue is used.
     */
    fun updateText(newValue: String?, view: EditText?) {
        if ( view == null ) return
        var value: String? = view.text.toString()
        var newValue = newValue
        value = if (value == "") null else value
        newValue = if (newValue == "") null else newValue
        val trimmedValue = if ( value != null ) value.trim() else null
        val trimmedNewValue = if ( newValue != null ) newValue.trim() else null

        var changed = false
        if ( trimmedValue == null || trimmedNewValue == null ) {
            changed = !(trimmedValue == null && trimmedNewValue == null)
        } else  {
            changed = trimmedValue != trimmedNewValue
        }
        if ( changed ) {
            // This view stops watching during setText, so the programmatic change does not reach
            // afterTextChanged or the other TextWatcher callbacks.
            view.removeTextChangedListener(this)
            view.setText(newValue)
            view.addTextChangedListener(this)
        }
    }

    open fun onPositionChanged(position: Int) {

    }

    open fun onSelectionChanged(selection: Int) {

    }
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {

    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

    }

}
