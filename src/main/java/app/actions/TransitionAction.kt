package app.actions

import app.navigation.NavigationView

/** Merged completion: selector 1 ends a pop transition of the NavigationView (touches come back). */
class TransitionAction(private val selector: Int, private val target: Any) : Runnable {
    override fun run() {
        when (selector) {
            1 -> (target as NavigationView).isClickable = true
        }
    }
}
