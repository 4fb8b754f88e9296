package compat

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/** The app's base text field. */
open class CompatEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs)
