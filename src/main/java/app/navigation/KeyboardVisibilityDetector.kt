package app.navigation

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Listens for keyboard open/close and notifies a listener
 */
class KeyboardVisibilityDetector internal constructor(
        private val rootView: View,
        private val listener: NavigationView)
    : ViewTreeObserver.OnGlobalLayoutListener {

    private val visibleFrame = Rect()
    private var lastHeight = 0
    private var keyboardHeight = 0

    override fun onGlobalLayout() {
        // Determine the visible height
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        val visibleHeight = visibleFrame.height()

        // Work is done only when the visible height changed since the previous layout.
        if (lastHeight != visibleHeight) {

            // Undo the previously reported keyboard height
            if (keyboardHeight != 0) {
                // Adding the old keyboard height back makes the threshold test compare against the
                // height before that keyboard.
                listener.onPositionChanged(keyboardHeight)
                lastHeight += keyboardHeight
                keyboardHeight = 0
            }

            // The keyboard must take up more than 150 pixels.
            if (lastHeight > visibleHeight + 150) {
                keyboardHeight = rootView.height - visibleFrame.bottom
                listener.onSelectionChanged(keyboardHeight)
            }
        }

        // Update height for the next test
        lastHeight = visibleHeight
    }
}
