package app.navigation

/** The change a busy fade animates: the overlay's opacity. */
class BusyAnimateAction(private val view: BusyOverlayView, private val showWorking: Boolean) : Runnable {
    override fun run() {
        view.alpha = if (showWorking) 1f else 0f
    }
}

/** Runs after a busy fade: a hidden overlay leaves the layout and its spinner stops. */
class BusyEndAction(private val view: BusyOverlayView, private val showWorking: Boolean) : Runnable {
    override fun run() {
        if (!showWorking) {
            view.visibility = android.view.View.GONE
            view._viewLoading.setAnimating(false)
        }
    }
}
