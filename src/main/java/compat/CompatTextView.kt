package compat

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** The app's base text view. */
open class CompatTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
