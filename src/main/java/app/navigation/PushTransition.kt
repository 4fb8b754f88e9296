package app.navigation

import app.session.BaseTemplate

/** The change a push or pop animates: the screens slide, the bar items move and the bars fade. */
open class TransitionEnd(
    private val view: NavigationView,
    private val newTemplate: BaseTemplate?,
    private val previousTemplate: BaseTemplate?,
    private val isPop: Boolean
) : Runnable {
    override fun run() {
        view.slideTemplates(newTemplate, previousTemplate, isPop, 2)
        view.layoutNavigationItems(newTemplate, previousTemplate, 2)
        view.updateBarAlpha(newTemplate)
    }
}

/** Runs when a push or pop animation ends: drops the old bar items, tidies the screens, then completes. */
open class TransitionListener(
    private val previousTemplate: BaseTemplate?,
    private val newTemplate: BaseTemplate?,
    private val view: NavigationView,
    private val completion: Runnable
) : Runnable {
    override fun run() {
        view.layoutNavigationItems(newTemplate, previousTemplate, 3)
        view.cleanupTemplates()
        view.updateStatusBar(newTemplate?.container)
        completion.run()
    }
}

class PushTransitionEnd(view: NavigationView, newTemplate: BaseTemplate, previousTemplate: BaseTemplate?) :
    TransitionEnd(view, newTemplate, previousTemplate, false)

class PushTransitionListener(previousTemplate: BaseTemplate?, newTemplate: BaseTemplate, view: NavigationView, completion: Runnable) :
    TransitionListener(previousTemplate, newTemplate, view, completion)

class PopTransitionEnd(view: NavigationView, newTemplate: BaseTemplate?, previousTemplate: BaseTemplate) :
    TransitionEnd(view, newTemplate, previousTemplate, true)

class PopTransitionListener(previousTemplate: BaseTemplate, newTemplate: BaseTemplate?, view: NavigationView, completion: Runnable) :
    TransitionListener(previousTemplate, newTemplate, view, completion)
