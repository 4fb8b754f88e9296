package androidx.emoji2.text

import app.navigation.NavigationView

/** Merged completion: selector 1 ends a push transition of the NavigationView (touches come back). */
class o_2(private val selector: Int, private val target: Any) : Runnable {
    override fun run() {
        when (selector) {
            1 -> (target as NavigationView).isClickable = true
        }
    }
}
