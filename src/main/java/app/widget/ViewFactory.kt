package app.widget

import android.content.Context

/** Builds the parameter sets the widgets start from. */
object ViewFactory {
    fun createLabelParams(context: Context): TextLabel.LabelParams = TextLabel.LabelParams()
}
