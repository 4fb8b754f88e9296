package app.navigation

import android.content.Context
import android.graphics.Typeface
import app.data.AppState
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds

/**
 * Base view that is bound to the app model
 */
abstract class ModelView(
        context: Context,
        frame: Bounds,
        model: AppState)
    : BaseFrameView(context, frame, model) {

    /**
     * Set only by setData; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var _model: AppState

    /**
     * Final so subclasses keep this binding; any data other than an AppState fails the cast with
     * ClassCastException.
     */
    final override fun setData(data: Any?) {
        _model = data as AppState
    }

    override fun configureView() {
        super.configureView()

        isClickable = true

        // The typeface is read but not applied
        val chevron: Typeface = Theme.fontRegular
        setBackgroundColor(Theme.colorSurface)
    }
}
