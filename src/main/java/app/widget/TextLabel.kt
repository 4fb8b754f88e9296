/*
 * Builds a styled TextView whose content comes from LabelParams: plain text, an icon glyph, or a
 * text asset with a localized variant. With links enabled, that content is rendered as simple
 * HTML. The init block sets font, text and colors, then derives a frame from params.layout, the
 * anchor width and the margins, measures itself at that width and joins the anchor. Link taps go
 * to the nearest LinkClickListener up the view tree, and plain taps go to the nearest clickable
 * ancestor.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.style.IconFont
import app.style.Theme
import com.dgtl.events.R
import compat.CompatTextView
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

@SuppressLint("ViewConstructor")
class TextLabel(context: Context, val params: LabelParams) : CompatTextView(context, null), View.OnClickListener {
    class LabelParams {
        var text: String? = null
        var filePath: String? = null
        var typeface: Typeface? = null
        var textSize: Float? = null
        var gravity: Int? = null

        var fontStyle: IconFont.Icon = IconFont.Icon.Unknown
        var styleId = 8
        var maxLines: Int? = null
        var layout: Bounds? = null
        var linkColor: Int? = null
        var linksEnabled = false
        var anchor: ViewGroup? = null

        var horizontalMargin: Int? = null
        var topMargin: Int? = null
    }

    /**
     * The first implementer found walking up from the label, starting with the label itself,
     * receives its link taps.
     */
    interface LinkClickListener {
        fun onLinkClick(label: TextLabel, uri: Uri)
    }

    init {
        isClickable = false
        gravity = params.gravity ?: Gravity.START
        setLineSpacing(0f, 1.1f)

        // Font
        if (params.fontStyle != IconFont.Icon.Unknown) {
            typeface = IconFont.IconLookup.getIconTypeface(params.fontStyle)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, params.textSize ?: Theme.sizeHeadline)
        }
        else {
            typeface = params.typeface
                ?: Theme.ThemeHelpers.getTypeface(params.styleId)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, params.textSize
                ?: Theme.ThemeHelpers.getTextSize(params.styleId))
        }

        // Text
        var labelText = params.text
        // If an icon is set and text is null, the glyph is shown and filePath is ignored.
        // Otherwise a filePath loads an asset whose non-empty content replaces any given text. For
        // example, text "x" plus a readable file shows the file's content.
        if (labelText == null && params.fontStyle != IconFont.Icon.Unknown) {
            labelText = IconFont.IconLookup.getIconGlyph(params.fontStyle)
        }
        else if (params.filePath != null) {
            val inputFile = File(params.filePath!!)
            val localeCode = context.resources.getString(R.string.language_code)
            // For "docs/terms.txt" and language code "de" the localized name is
            // "docs/terms_de.txt".
            val localeFile = File(inputFile.parent, inputFile.nameWithoutExtension + "_$localeCode." + inputFile.extension).path

            // The localized asset is preferred, the given one is the fallback
            for (filePath in arrayOf(localeFile, params.filePath!!)) {
                var line: String? = null
                val builder = StringBuilder()
                var reader: BufferedReader? = null
                // A missing or unreadable asset is logged and the next path is tried. An empty
                // file counts the same, so only non-empty content ends the loop. Lines are joined
                // with \n, so no trailing line break is kept.
                try {
                    reader = BufferedReader(InputStreamReader(context.assets.open(filePath), Charsets.UTF_8.name()))
                    while (reader.readLine().also { line = it } != null) {
                        if (builder.isNotEmpty()) builder.append("\n")
                        builder.append(line)
                    }
                }
                catch (exception: Exception) {
                    exception.printStackTrace()
                }
                finally {
                    try {
                        reader?.close()
                    }
                    catch (exception: IOException) {
                        // Errors while closing are ignored
                    }
                }

                if (builder.isNotEmpty()) {
                    labelText = builder.toString()
                    break
                }
            }
        }

        // Links
        if (params.linksEnabled) {
            // Only link mode sets a click listener, which is what lets onClick forward plain taps.
            movementMethod = LinkMovementMethod.getInstance()
            isClickable = true
            setOnClickListener(this)
            setLinkTextColor(params.linkColor ?: Theme.ThemeHelpers.getTextColor(params.styleId))
        }
        // This call goes through the setText override, which applies HTML and link spans. The text
        // color set next uses linkColor when one is given, so linkColor also colors the plain
        // text.
        setText(labelText)

        // Styling
        setTextColor(params.linkColor ?: Theme.ThemeHelpers.getTextColor(params.styleId))

        if (params.maxLines != null) {
            setLines(params.maxLines!!)
        }

        // Layout
        val layout = params.layout ?: Bounds()

        // When params.layout is given, these steps write into that same Bounds object. A zero
        // width falls back to the anchor's layoutParams width, or to 999999 as an open width when
        // there is none.
        if (layout.width == 0) {
            layout.width = params.anchor?.layoutParams?.width ?: 999999
        }

        if (layout.height == 0) {
            layout.height = 999999
        }

        // The margin shifts the left edge and shrinks the width on both sides. For example, width
        // 320 with margin 16 gives left 16 and width 288. topMargin replaces the top rather than
        // adding to it.
        params.horizontalMargin?.let { margin ->
            layout.leftMargin += margin
            layout.width -= margin * 2
        }

        params.topMargin?.let { margin ->
            layout.topMargin = margin
        }

        layoutParams = Bounds(layout.origin(), BaseFrameView.ViewHelper.measureView(this, layout.width))

        // Only CENTER moves the frame. It centers horizontally on the layout's middle, so a layout
        // from 0 to 320 and a measured width of 100 give left 110. The vertical center is read
        // from the label's own current frame.
        when (params.gravity) {
            Gravity.CENTER -> {
                val centerX = layout.center().x
                val centerY = Bounds.centerOf(this)!!.y
                val frameParams = Bounds.get(this)
                frameParams.leftMargin = centerX - frameParams.width / 2
                frameParams.topMargin = centerY - frameParams.height / 2

                layoutParams = frameParams
            }
        }

        params.anchor?.let { anchor ->
            anchor.addView(this)
        }
    }
    /**
     * Re-measures at the current width and keeps the origin, so callers use it after changing the
     * text.
     */
    fun updateLayout() {
        Bounds.set(this, Bounds(Bounds.get(this).origin(), BaseFrameView.ViewHelper.measureView(this, layoutParams.width)))
    }

    override fun onClick(view: View?) {
        // With links on, the label is clickable and would take taps meant for its container. When
        // no selection is present, the tap is passed to the nearest clickable ancestor instead.
        if (view == this && movementMethod != null && selectionStart == -1 && selectionEnd == -1) {
            var parentView = parent as? View
            while (parentView != null) {
                if (parentView.isClickable) {
                    parentView.performClick()
                    return
                }
                parentView = parentView.parent as? View
            }
        }
    }
    override fun setLines(lines: Int) {
        super.setLines(lines)
        // A positive line limit also ellipsizes overflow at the end. Zero or less leaves
        // ellipsizing unchanged.
        if (lines > 0) {
            ellipsize = TextUtils.TruncateAt.END
        }
    }
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        // The emptiness check comes before params is read. params is only assigned after the
        // superclass constructor returns, so an empty setText from that constructor never touches
        // it.
        if (text?.isNotEmpty() == true && params.linksEnabled) {
            // Newlines and list items become HTML breaks and bullets, so "a\n<li>b</li>" turns
            // into "a<br/>• b<br/>".
            val htmlText = text.toString().replace("\n", "<br/>").replace("<li>", "• ").replace("</li>", "<br/>")
            var sequence: CharSequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT)
            }
            else {
                @Suppress("DEPRECATION")
                Html.fromHtml(htmlText)
            }

            // Remove trailing newlines from spanned HTML
            while (sequence.isNotEmpty() && sequence[sequence.length - 1] == '\n') {
                sequence = sequence.subSequence(0, sequence.length - 1)
            }

            // Each URLSpan is swapped for a ClickableSpan over the same range, so a link no longer
            // opens its URL by itself. If no LinkClickListener is found up the tree, the tap does
            // nothing.
            val spannable = SpannableStringBuilder.valueOf(sequence).apply {
                getSpans(0, length, URLSpan::class.java).forEach { span ->
                    setSpan(object: ClickableSpan() {
                        override fun onClick(widget: View) {
                            // The nearest listener, starting at this label, handles the link
                            var view: View? = this@TextLabel
                            while (view != null) {
                                if (view is LinkClickListener) {
                                    view.onLinkClick(this@TextLabel, Uri.parse(span.url))
                                    break
                                }
                                view = view.parent as? View
                            }
                        }
                    }, getSpanStart(span), getSpanEnd(span), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    removeSpan(span)
                }
            }

            // Set text with spans
            super.setText(spannable, type)
        }
        else {
            // Set text without HTML processing or spans
            super.setText(text, type)
        }
    }
}
