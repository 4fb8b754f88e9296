package app.actions

import app.navigation.NavigationView

/** Completion of a NavigationView push or pop: selector 1 lets touches through again. */
class TransitionAction(private val selector: Int, private val target: Any) : Runnable {
    override fun run() {
        when (selector) {
            1 -> (target as NavigationView).isClickable = true
        }
    }
}
