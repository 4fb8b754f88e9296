package util

import android.content.Context

/** Reads resources for views that hold only a Context. */
object ResourceHelper {
    fun getString(context: Context, resId: Int): String = context.resources.getString(resId)
}
