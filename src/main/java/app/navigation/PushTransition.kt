package app.navigation

import app.session.BaseTemplate

/** The change animated by a push: the new screen slides in, the bar items move and the bars fade. */
class PushTransitionEnd(
    private val view: NavigationView,
    private val newTemplate: BaseTemplate,
    private val previousTemplate: BaseTemplate?
) : Runnable {
    override fun run() {
        view.slideTemplates(newTemplate, previousTemplate, false, 2)
        view.layoutNavigationItems(newTemplate, previousTemplate, 2)
        view.updateBarAlpha(newTemplate)
    }
}

/** Runs when a push animation ends: drops the old bar items, tidies the screens, then completes. */
class PushTransitionListener(
    private val previousTemplate: BaseTemplate?,
    private val newTemplate: BaseTemplate,
    private val view: NavigationView,
    private val completion: Runnable
) : Runnable {
    override fun run() {
        view.layoutNavigationItems(newTemplate, previousTemplate, 3)
        view.cleanupTemplates()
        view.updateStatusBar(newTemplate.container)
        completion.run()
    }
}

/** The change animated by a pop: the screen below slides back, the bar items move and the bars fade. */
class PopTransitionEnd(
    private val view: NavigationView,
    private val newTemplate: BaseTemplate?,
    private val previousTemplate: BaseTemplate
) : Runnable {
    override fun run() {
        view.slideTemplates(newTemplate, previousTemplate, true, 2)
        view.layoutNavigationItems(newTemplate, previousTemplate, 2)
        view.updateBarAlpha(newTemplate)
    }
}

/** Runs when a pop animation ends: drops the old bar items, tears down the popped screen, then completes. */
class PopTransitionListener(
    private val previousTemplate: BaseTemplate,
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
