package app.navigation

import android.annotation.SuppressLint
import android.content.Context
import app.data.AppState
import app.container.ObservableModel
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.LoadingIndicator
import app.widget.ViewTransition

/**
 * An overlay that displays a translucent busy indicator
 */
@SuppressLint("ViewConstructor")
class BusyOverlayView(
        context: Context,
        frame: Bounds,
        model: AppState)
    : ModelView(context, frame, model), ObservableModel.Observer {

    lateinit var _viewLoading: LoadingIndicator

    override fun configureView() {
        super.configureView()
        setBackgroundColor(Theme.ThemeHelpers.withAlpha(Theme.colorSurface, 0.7F))
        _viewLoading = LoadingIndicator(context, LoadingIndicator.LoadingParams())
        addView(_viewLoading)
    }

    override fun onViewEvent(event: BaseFrameView.ViewEvent) {
        _viewLoading.center = bounds.center()
    }

    /**
     * Hides the indicator
     */
    fun hide() {
        // Prevent pending observer events from animating
        // the loading view back on.
        loaded = false
        // Unregistering stops onModelChanged from re-running animateBusy after hiding; the
        // contains check makes this harmless when never registered.
        val observable: ObservableModel = _model
        if (observable.observers.contains(this)) {
            observable.observers.remove(this)
        }
        // With loaded false, showWorking is false, so this hides without animation.
        animateBusy(false)
    }

    /**
     * Animates the busy opacity
     */
    fun animateBusy(animated: Boolean) {
        // Visible only while loaded and the model has a busy task; otherwise the transition hides
        // the overlay.
        val showWorking = (loaded && _model.pendingAction != null)
        if (showWorking) {
            // Show at the beginning of the animation
            visibility = VISIBLE
            // Starts fully transparent so the transition fades it in.
            alpha = 0F

            // Start working
            _viewLoading.setAnimating(true)
        }

        ViewTransition().apply {
            // Zero duration applies the change at once, as load and hide request.
            duration = if (animated) 300L else 0L
            capture(this@BusyOverlayView)

            // Action run at the end of the animation
            endAction = BusyEndAction(this@BusyOverlayView, showWorking)

            // Animate the change
            animate(BusyAnimateAction(this@BusyOverlayView, showWorking))
        }
    }

    /**
     * OBSERVER
     */
    override fun onObservableChanged(observable: ObservableModel) {
        // Reacts to every change notified by its own model and ignores other observables.
        if ((observable === _model) && ("busy" == "busy")) {
            animateBusy(true)
        }
    }

    override fun load() {
        super.load()
        val observable: ObservableModel = _model
        // The contains check keeps repeated load calls from registering twice.
        if (!observable.observers.contains(this)) {
            observable.observers.add(this)
        }
        animateBusy(false)
    }
}
