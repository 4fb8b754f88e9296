/*
 * Keeps a stack of screen templates in step with the app model's container stack. It frames them
 * between a status-bar spacer, a navigation bar and a bottom tab bar, with a busy overlay drawn
 * above everything. The layout is built once, after the first non-empty size, from the window's
 * system-bar insets; until then most methods return early because the bar views do not exist yet.
 * Stack push and pop callbacks schedule syncTemplates, which diffs the stack against templates,
 * creates or retires templates, and then either animates a push or pop in phases through
 * slideTemplates and layoutNavigationItems or applies the final state at once. cleanupTemplates
 * then enforces that only the top template is loaded, visible and resumed, following the view's
 * own loaded and active flags.
 */
package app.navigation

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import app.actions.TransitionAction
import app.container.Container
import com.alsator.template.valueObjects.ContainerStack
import app.container.ObservableModel
import app.model.ProfileFields.OnboardingStep
import app.session.AttendeesTemplate
import app.session.BaseTemplate
import app.session.ContainerListTemplate
import app.session.DashboardTemplate
import app.session.FeedTemplate
import app.session.HomeTemplate
import app.session.InboxTemplate
import app.session.LoginTemplate
import app.session.MessageEditScreen
import app.session.MessagesTemplate
import app.session.PasswordTemplate
import app.session.PdfTemplate
import app.session.PhotoboothShareTemplate
import app.session.PhotoboothView
import app.session.PicturesTemplate
import app.session.ProfileTemplate
import app.session.ScannerTemplate
import app.session.SessionDetailPage
import app.session.SessionsTemplate
import app.session.TermsView
import app.session.TicketTemplate
import app.session.UserPage
import app.session.WebsiteTemplate
import app.session.WizardNotificationsTemplate
import app.session.WizardWelcomeTemplate
import app.data.AppState
import app.style.IconFont
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.FileView
import app.widget.LabelBadge
import app.widget.Point2
import app.widget.TextLabel
import app.widget.ViewTransition
import com.alsator.template.MainActivity
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerLogin
import com.alsator.template.valueObjects.ContainerMessageEdit
import com.alsator.template.valueObjects.ContainerMessages
import com.alsator.template.valueObjects.ContainerPassword
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import com.alsator.template.valueObjects.ContainerPictures
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.ContainerTerms
import com.alsator.template.valueObjects.ContainerTicket
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.ContainerWizardWelcome
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.ArrayList

/**
 * Listens to stack pushes and pops, the model's observer list, navigation property changes and
 * label link taps; load registers these and onDetach removes them, so the two are meant to be
 * called in pairs.
 */
@SuppressLint("ViewConstructor")
class NavigationView(context: Context, model: AppState) : ModelView(context, Bounds(), model),
    ContainerStack.Listener, ObservableModel.Observer, PropertyChangeListener, TextLabel.LinkClickListener {
    /**
     * Created in setupLayout directly below the status-bar spacer, Theme.sizeCaption tall; as a
     * lateinit property it throws if read before insets are applied.
     */
    lateinit var navigationBar: BaseFrameView
    /**
     * Tab content height in pixels (40 dp), excluding the bottom padding that the tab bar adds
     * below it.
     */
    var tabBarHeight = 0
    /**
     * Only created when the top inset is positive, so it stays null on windows without a top
     * system bar.
     */
    var statusBarSpacer: BaseFrameView? = null
    lateinit var tabBar: BaseFrameView
    /**
     * A 1 dp line across the top of the tab bar; tab button heights leave its thickness out.
     */
    lateinit var tabSeparator: BaseFrameView
    /**
     * Parallel to _model.navigation.tabs: button i shows tab i, which updateTabStates and
     * onButtonClick rely on.
     */
    var tabButtons = ArrayList<TabButton>()
    lateinit var busyView: BusyOverlayView
    /**
     * Live templates in stack order, the last one being the top screen; after a sync, index i
     * holds the template for _model.stack[i].
     */
    val templates = ArrayList<BaseTemplate>()
    /**
     * Templates cut from the stack that still await pause, detach, destroy and unload in
     * cleanupTemplates.
     */
    val removedTemplates = ArrayList<BaseTemplate>()
    /**
     * Holds the pending delayed sync posted by scheduleTemplateSync so that the next call can
     * cancel it.
     */
    var updateHandler: Handler? = null
    /**
     * Becomes true once setupLayout has built the bars; it is the guard that keeps load, onDetach,
     * stopBusy and onViewEvent from touching lateinit views too early.
     */
    var insetsApplied = false
    /** Set by the activity: true while it is resumed; turning it on resumes the top screen. */
    var active = false
        set(value) {
            // Only a false-to-true change counts as resuming; assigning true while already true
            // does nothing here.
            val resumed = value && !field
            field = value
            if (resumed && insetsApplied) {
                busyView.visible = true
                cleanupTemplates()
            }
        }
    /**
     * Current size with origin 0,0, updated in onSizeChanged; all bar and template frames are
     * computed from it.
     */
    var viewBounds = Bounds()
    /**
     * Registered as a global layout listener on the decor view in setupLayout and removed in
     * onDetach.
     */
    private var keyboardDetector: KeyboardVisibilityDetector? = null

    /**
     * Runs 50 ms after each size change; the first call with a positive height builds all bars
     * once, and later calls only resize the busy overlay through onViewEvent.
     */
    fun setupLayout() {
        if (viewBounds.height > 0) {
            if (!insetsApplied) {
                insetsApplied = true
                // Insets are read only on API 28 and up with an attached window; otherwise Theme
                // keeps its current top size and bottom padding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && rootWindowInsets != null) {
                    // Both branches publish the top inset as Theme.sizeTiny and raise
                    // Theme.paddingMedium to at least the bottom inset; these Theme values are
                    // shared and read by all the layout below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val insets =
                            rootWindowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                        // For example, with paddingMedium 48 and a bottom inset of 63,
                        // paddingMedium becomes 63; with an inset of 0 it stays 48.
                        val bottomPadding =
                            if (insets.bottom < Theme.paddingMedium) Theme.paddingMedium else insets.bottom
                        Theme.sizeTiny = insets.top
                        Theme.paddingMedium = bottomPadding
                    } else {
                        // Below API 30 the stable insets are used, which, like the API 30 call, do
                        // not depend on whether the bars are currently shown.
                        val topInset = rootWindowInsets.stableInsetTop
                        val bottomInset = rootWindowInsets.stableInsetBottom
                        val bottomPadding =
                            if (bottomInset < Theme.paddingMedium) Theme.paddingMedium else bottomInset
                        Theme.sizeTiny = topInset
                        Theme.paddingMedium = bottomPadding
                    }
                }
                // The spacer covers the top inset with the navigation bar colour so that content
                // never sits under the status bar.
                if (Theme.sizeTiny > 0) {
                    statusBarSpacer = BaseFrameView(context)
                    addView(statusBarSpacer)
                    statusBarSpacer!!.frame = Bounds(0, 0, viewBounds.width, Theme.sizeTiny)
                    statusBarSpacer!!.setBackgroundColor(Theme.ThemeHelpers.getBadgeColor(1))
                }
                navigationBar = BaseFrameView(context)
                addView(navigationBar)
                // The navigation bar starts directly below the spacer, or at 0 when there is none.
                val spacerFrame = statusBarSpacer?.frame
                navigationBar.frame = Bounds(
                    0,
                    if (spacerFrame != null) spacerFrame.topMargin + spacerFrame.height else 0,
                    viewBounds.width,
                    Theme.sizeCaption
                )
                navigationBar.setBackgroundColor(Theme.ThemeHelpers.getBadgeColor(1))
                tabBarHeight = Theme.ThemeHelpers.dpToPx(context, 40f)
                tabBar = BaseFrameView(context)
                addView(tabBar)
                // The tab bar is tabBarHeight plus the bottom padding tall and is pinned to the
                // bottom edge: with a height of 2000, tabBarHeight 120 and padding 63, its frame
                // is 183 tall at y 1817.
                tabBar.frame = Bounds(
                    0,
                    0,
                    viewBounds.width,
                    tabBarHeight + Theme.paddingMedium
                )
                tabBar.frame = tabBar.frame.offsetBy(
                    0,
                    viewBounds.height - tabBar.frame.height
                )
                tabSeparator = BaseFrameView(context)
                tabBar.addView(tabSeparator)
                tabSeparator.frame = Bounds(
                    0,
                    0,
                    tabBar.bounds.width,
                    Theme.ThemeHelpers.dpToPx(context, 1f)
                )
                // The busy overlay is added last so it draws above the bars and every template,
                // since templates are inserted before the navigation bar.
                busyView = BusyOverlayView(context, viewBounds, _model)
                addView(busyView)
                // load returns early while insetsApplied is false, so if the view was already
                // loaded it is loaded again now that the bar views exist.
                if (loaded) {
                    load()
                }
                // Assigning true again cannot trigger the setter's resume branch because the field
                // is already true, so the overlay and cleanup steps are run here directly.
                if (active) {
                    active = true
                    if (insetsApplied) {
                        busyView.visible = true
                        cleanupTemplates()
                    }
                }
                // Needs the shared activity to exist; the !! throws if setupLayout runs without
                // one.
                val decorView = MainActivity.sharedActivity!!.window.decorView
                keyboardDetector = KeyboardVisibilityDetector(
                        decorView,
                        this
                    )
                decorView.viewTreeObserver.addOnGlobalLayoutListener(keyboardDetector)
            }
        }
        // Runs on every call, so later size changes still resize the overlay.
        onViewEvent(ViewEvent.BoundsChanged)
    }

    /**
     * Ignores events until the layout is built, then stretches the busy overlay over the whole
     * view; every event kind is treated the same way.
     */
    override fun onViewEvent(event: ViewEvent) {
        if (!insetsApplied) {
            return
        }
        busyView.frame = viewBounds
    }

    /**
     * Refreshes selection and badges without recreating the buttons.
     */
    override fun onLoaded() {
        updateTabStates(false)
    }

    /**
     * Discards all tab buttons and creates one per model tab, splitting the bar width evenly with
     * integer division: 1080 px and 4 tabs give 270 px each, while 1080 / 7 = 154 leaves 2 px
     * uncovered at the right.
     */
    fun rebuildTabs() {
        tabBar.setBackgroundColor(Theme.ThemeHelpers.getBadgeColor(2))
        tabSeparator.setBackgroundColor(Theme.ThemeHelpers.getShadowColor(2))
        for (tabView in tabButtons) {
            tabView.removeFromParent()
        }
        tabButtons.clear()
        // With no tabs the bar stays empty but is still recoloured.
        if (_model.navigation.tabs.isEmpty()) {
            return
        }
        val tabWidth = tabBar.bounds.width / _model.navigation.tabs.size
        for (tab in _model.navigation.tabs.indices) {
            // Button height is tabBarHeight less the separator's bottom edge, so the buttons end
            // above the bottom padding area.
            val tabButton = TabButton(
                context,
                Bounds(
                    tab * tabWidth,
                    0,
                    tabWidth,
                    tabBarHeight - (tabSeparator.frame.topMargin + tabSeparator.frame.height)
                ),
                _model.navigation.tabs[tab]
            )
            tabBar.addView(tabButton)
            tabButtons.add(tabButton)
            // Clicks arrive in onButtonClick, which maps the button back to its tab by index.
            tabButton.setOnClickListener(this)
        }
        updateTabStates(false)
    }

    /**
     * A depth-first, pre-order walk that appends every descendant that is an instance of
     * viewClass, so a parent always comes before its children in result; the starting view is
     * skipped only when it is this NavigationView.
     */
    fun <T : Any> collectViews(viewClass: Class<T>, view: View, result: ArrayList<T>) {
        if (view !== this && viewClass.isInstance(view)) {
            result.add(viewClass.cast(view)!!)
        }
        if (view is ViewGroup) {
            val childCount = view.childCount
            for (index in 0 until childCount) {
                val child = view.getChildAt(index)
                collectViews(viewClass, child, result)
            }
        }
    }

    /**
     * Marks the view inactive first so that cleanupTemplates pauses the top template, then hides
     * the overlay; before layout only the flag changes.
     */
    fun stopBusy() {
        active = false
        if (!insetsApplied) {
            return
        }
        busyView.visible = false
        cleanupTemplates()
    }

    /**
     * Clearing loaded before cleanup makes cleanupTemplates destroy every loaded template, the top
     * one included, and skip reloading the top one.
     */
    fun onDetach() {
        loaded = false
        if (!insetsApplied) {
            return
        }
        // Observers and stack listeners are removed only if present, matching load, which adds
        // them only if absent.
        if (_model.observers.contains(this)) {
            _model.observers.remove(this)
        }
        if (_model.stack.listeners.contains(this)) {
            _model.stack.listeners.remove(this)
        }
        _model.navigation.removePropertyChangeListener(this)
        MainActivity.sharedActivity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardDetector)
        busyView.hide()
        cleanupTemplates()
    }

    /**
     * Moves bar items between templates in three phases. Phase 1 adds the current template's left,
     * title and right views at their rest positions, then parks each item whose key changed off
     * screen or makes it transparent. Phase 2 sets the end state, bringing changed current items
     * in and sending the previous ones out. Phase 3 detaches the previous template's views. A null
     * key always counts as changed, and equal non-null keys leave that item in place. The
     * non-animated path runs phases 1, 2 and 3 back to back.
     */
    fun layoutNavigationItems(current: BaseTemplate?, previous: BaseTemplate?, part: Int) {
        // Part 0 is rejected by throwing; any part other than 1 to 3 does nothing.
        if (part == 0) {
            throw NullPointerException()
        }
        when (part) {
            1 -> {
                val navigationLeftView = current?.itemNavigation?.leftView
                if (navigationLeftView != null) {
                    navigationBar.addView(navigationLeftView)
                    // The horizontal centre is paddingLarge plus the centre x of the view's own
                    // bounds, shifted left by leftOffset; the vertical centre is the bar's middle.
                    val center = Theme.paddingLarge + BaseFrameView.getViewBounds(navigationLeftView)
                        .center().x - current!!.itemNavigation.leftOffset
                    val baseline = navigationBar.bounds.center().y
                    val transform = Bounds.get(navigationLeftView)
                    transform.leftMargin = center - transform.width / 2
                    transform.topMargin = baseline - transform.height / 2
                    navigationLeftView.layoutParams = transform
                    val leftKey = current.itemNavigation.leftKey
                    // The off-screen start shifts the left item left by its leftMargin plus width,
                    // so its right edge lands on x 0: with leftMargin 40 and width 90 it moves by
                    // -130.
                    if (leftKey == null || leftKey != previous?.itemNavigation?.leftKey) {
                        val leftFrame = BaseFrameView.getViewFrame(navigationLeftView)
                        val layout = BaseFrameView.getViewFrame(navigationLeftView)
                        BaseFrameView.setViewFrame(
                            navigationLeftView,
                            leftFrame.offsetBy(-(layout.leftMargin + layout.width), 0)
                        )
                    }
                }
                val navigationRightView = current?.itemNavigation?.rightView
                if (navigationRightView != null) {
                    navigationBar.addView(navigationRightView)
                    // The right item is centred sizeSm plus its bounds' centre x in from the bar's
                    // right edge, then moved right by rightOffset.
                    val center = navigationBar.bounds.width - Theme.sizeSm - BaseFrameView.getViewBounds(
                        navigationRightView
                    ).center().x + current!!.itemNavigation.rightOffset
                    val baseline = navigationBar.bounds.center().y
                    val transform = Bounds.get(navigationRightView)
                    transform.leftMargin = center - transform.width / 2
                    transform.topMargin = baseline - transform.height / 2
                    navigationRightView.layoutParams = transform
                    val rightKey = current.itemNavigation.rightKey
                    // Its off-screen start shifts it by the bar width minus its leftMargin, so its
                    // left edge lands on the bar's right edge.
                    if (rightKey == null || rightKey != previous?.itemNavigation?.rightKey) {
                        val rightFrame = BaseFrameView.getViewFrame(navigationRightView)
                        BaseFrameView.setViewFrame(
                            navigationRightView,
                            rightFrame.offsetBy(
                                navigationBar.bounds.width - BaseFrameView.getViewFrame(navigationRightView).leftMargin,
                                0
                            )
                        )
                    }
                }
                val titleView = current?.itemNavigation?.titleView
                if (titleView != null) {
                    navigationBar.addView(titleView)
                    val center = navigationBar.bounds.center().x
                    // The title keeps its own vertical centre and is centred horizontally in the
                    // bar.
                    val baseline = Bounds.centerOf(titleView)!!.y
                    val transform = Bounds.get(titleView)
                    transform.leftMargin = center - transform.width / 2
                    transform.topMargin = baseline - transform.height / 2
                    titleView.layoutParams = transform
                    val titleKey = current!!.itemNavigation.titleKey
                    // A changed title starts invisible, and phase 2 makes it opaque.
                    if (titleKey == null || titleKey != previous?.itemNavigation?.titleKey) {
                        titleView.alpha = 0f
                    }
                    val leftView = current.itemNavigation.leftView
                    // The space reserved on each side is the edge padding plus the neighbouring
                    // item's width plus sizeXs, less twice that item's offset; without an item
                    // only the edge padding is reserved.
                    val leftSpace =
                        if (leftView != null) Theme.paddingLarge + BaseFrameView.getViewFrame(
                            leftView
                        ).width + Theme.sizeXs - current.itemNavigation.leftOffset * 2 else Theme.paddingLarge
                    val rightView = current.itemNavigation.rightView
                    val rightSpace =
                        if (rightView != null) Theme.sizeSm + BaseFrameView.getViewFrame(
                            rightView
                        ).width + Theme.sizeXs - current.itemNavigation.rightOffset * 2 else Theme.sizeSm
                    // Using the larger side on both edges keeps the title symmetric: with a 1080
                    // px bar, leftSpace 200 and rightSpace 150, it may span x 200 to 880, 680 px
                    // wide.
                    val spacing = Math.max(leftSpace, rightSpace)
                    val widthMax = navigationBar.bounds.width - spacing * 2
                    val maxMargins = Bounds(spacing, 0, widthMax, 0)
                    val isLabel = titleView is TextLabel
                    // TextLabel titles are always stretched to that span; other views are clamped
                    // only when they start left of it or are wider than it.
                    if (isLabel || BaseFrameView.getViewFrame(titleView)
                            .origin().x < maxMargins.leftMargin || BaseFrameView.getViewFrame(
                            titleView
                        ).width > maxMargins.width
                    ) {
                        val transform2: Bounds = BaseFrameView.getViewFrame(titleView)
                        transform2.leftMargin = maxMargins.leftMargin
                        transform2.width = maxMargins.width
                        BaseFrameView.setViewFrame(titleView, transform2)
                    }
                }
            }
            2 -> {
                val leftKey = current?.itemNavigation?.leftKey
                // Only a changed left item moves: the current one goes to its rest position and
                // the previous one leaves to the left by its own leftMargin plus width.
                if (leftKey == null || leftKey != previous?.itemNavigation?.leftKey) {
                    val navigationLeftView = current?.itemNavigation?.leftView
                    if (navigationLeftView != null) {
                        val center = Theme.paddingLarge + BaseFrameView.getViewBounds(
                            current!!.itemNavigation.leftView!!
                        ).center().x - current.itemNavigation.leftOffset
                        val baseline = navigationBar.bounds.center().y
                        val transform = Bounds.get(navigationLeftView)
                        transform.leftMargin = center - transform.width / 2
                        transform.topMargin = baseline - transform.height / 2
                        navigationLeftView.layoutParams = transform
                    }
                    val previousLeftView = previous?.itemNavigation?.leftView
                    if (previousLeftView != null) {
                        val leftFrame = BaseFrameView.getViewFrame(previous!!.itemNavigation.leftView!!)
                        val layout = BaseFrameView.getViewFrame(previous.itemNavigation.leftView!!)
                        BaseFrameView.setViewFrame(
                            previousLeftView,
                            leftFrame.offsetBy(-(layout.leftMargin + layout.width), 0)
                        )
                    }
                }
                val titleKey = current?.itemNavigation?.titleKey
                // A title change is a cross-fade: the current title becomes fully opaque and the
                // previous one transparent.
                if (titleKey == null || titleKey != previous?.itemNavigation?.titleKey) {
                    current?.itemNavigation?.titleView?.alpha = 1f
                    previous?.itemNavigation?.titleView?.alpha = 0f
                }
                val rightKey = current?.itemNavigation?.rightKey
                // An unchanged non-null right key returns early and leaves both right items where
                // they are; this is the last step of phase 2, so nothing else is skipped.
                if (rightKey != null && rightKey == previous?.itemNavigation?.rightKey) {
                    return
                }
                val previousRightView = previous?.itemNavigation?.rightView
                if (previousRightView != null) {
                    val rightFrame = BaseFrameView.getViewFrame(previous!!.itemNavigation.rightView!!)
                    BaseFrameView.setViewFrame(
                        previousRightView,
                        rightFrame.offsetBy(
                            navigationBar.bounds.width - BaseFrameView.getViewFrame(previous.itemNavigation.rightView!!).leftMargin,
                            0
                        )
                    )
                }
                val navigationRightView = current?.itemNavigation?.rightView
                // The incoming right item is placed flush against the bar's right edge, using its
                // bounds offset horizontally by the bar width minus its own width.
                if (navigationRightView != null) {
                    val rightBounds = BaseFrameView.getViewBounds(current!!.itemNavigation.rightView!!)
                    BaseFrameView.setViewFrame(
                        navigationRightView,
                        rightBounds.offsetBy(
                            navigationBar.bounds.width - BaseFrameView.getViewBounds(current.itemNavigation.rightView!!).width,
                            0
                        )
                    )
                }
            }
            // Detaches only the previous template's bar items; when previous is null nothing
            // happens.
            3 -> {
                val previousLeftView = previous?.itemNavigation?.leftView
                if (previousLeftView != null) {
                    BaseFrameView.detachFromParent(previousLeftView)
                }
                val previousTitleView = previous?.itemNavigation?.titleView
                if (previousTitleView != null) {
                    BaseFrameView.detachFromParent(previousTitleView)
                }
                val previousRightView = previous?.itemNavigation?.rightView
                if (previousRightView != null) {
                    BaseFrameView.detachFromParent(previousRightView)
                }
            }
        }
    }

    /**
     * Bars are hidden through alpha only, so hidden bars keep their frames; a missing template or
     * mode 0 counts as mode 1.
     */
    fun updateBarAlpha(template: BaseTemplate?) {
        // Bars mode: 1 = navigation and tabs, 2 = navigation only, otherwise no bars
        var barsMode = 1
        val container = template?.container
        if (container != null && container.barsMode != 0) {
            barsMode = container.barsMode
        }
        var navigationAlpha = 1f
        var tabsAlpha = 0f
        if (barsMode == 1) {
            tabsAlpha = 1f
        } else if (barsMode != 2) {
            // Modes 3 and 4, or any other value, hide the navigation bar and spacer as well as the
            // tabs.
            navigationAlpha = 0f
        }
        statusBarSpacer?.alpha = navigationAlpha
        navigationBar.alpha = navigationAlpha
        tabBar.alpha = tabsAlpha
    }

    /**
     * Skips everything while the button list and the model's tab list differ in size, for instance
     * before rebuildTabs has run. Otherwise each button is selected when its tab equals
     * selectedTab and shows that tab's stored badge, which must be a String or null for the cast
     * to succeed.
     */
    fun updateTabStates(animated: Boolean) {
        if (tabButtons.size == _model.navigation.tabs.size) {
            for (tab in tabButtons.indices) {
                val container = _model.navigation.tabs[tab]
                val button = tabButtons[tab]
                button.isSelected = container == _model.navigation.selectedTab
                button.badge = _model.navigation.tabsBadges[container] as String?
                button.updateBadge()
            }
        }
    }

    /**
     * A null container or mode 0 counts as mode 1; only mode 4 hides the system status bar.
     */
    fun updateStatusBar(container: Container?) {
        var barsMode = 1
        if (container != null && container.barsMode != 0) {
            barsMode = container.barsMode
        }
        setStatusBarVisible(barsMode != 4)
    }

    /**
     * Diffs templates against the stack from the bottom, using container equality: firstNewIndex
     * is the first stack entry without a matching template and firstRemovedIndex the first
     * template that no longer matches. With templates [A, B, C] and stack [A, D] both are 1, so B
     * and C move to removedTemplates and a template is built for D. When there are new entries the
     * push branch runs, even if templates were also removed.
     */
    fun syncTemplates(animated: Boolean) {
        var firstNewIndex = _model.stack.size
        var firstRemovedIndex = templates.size
        for (index in 0 until _model.stack.size) {
            if (templates.size <= index || templates[index].container != _model.stack[index]) {
                firstNewIndex = index
                break
            }
        }
        for (index in 0 until templates.size) {
            val template = templates[index]
            if (_model.stack.size <= index || _model.stack[index] != template.container) {
                firstRemovedIndex = index
                break
            }
        }
        // Nothing differs in either direction, so only the lifecycle cleanup is needed.
        if (firstNewIndex >= _model.stack.size && firstRemovedIndex >= templates.size) {
            cleanupTemplates()
            return
        }
        // The old top is captured before removal so the transition can animate away from it even
        // when it has just been removed.
        val previousTemplate = templates.lastOrNull()
        while (templates.size > firstRemovedIndex) {
            val template = templates[firstRemovedIndex]
            templates.remove(template)
            removedTemplates.add(template)
        }
        if (firstNewIndex < _model.stack.size) {
            for (index in firstNewIndex until _model.stack.size) {
                val container = _model.stack[index]!!
                // Until onboarding is completed, every new container is forced to mode 2, which
                // shows the navigation bar without tabs; this writes into the container itself.
                if (_model.user.state != OnboardingStep.Completed) {
                    container.barsMode = 2
                }
                updateStatusBar(container)
                // Frame by mode: 1 fills the gap between the navigation bar's bottom and the tab
                // bar's top, 2 runs from the navigation bar's bottom to the view's bottom, 3 and 4
                // take the whole view, and other values leave an empty frame; mode 0 throws. With
                // spacer 75, bar 150 and tab bar top 1817, mode 1 gives y 225 and height 1592.
                var frame = Bounds()
                val barsMode = container.barsMode
                if (barsMode == 0) {
                    throw NullPointerException()
                }
                when (barsMode) {
                    1 -> {
                        val navigationFrame = navigationBar.frame
                        frame = Bounds(0, navigationFrame.topMargin + navigationFrame.height, viewBounds.width, 0)
                        frame.height = tabBar.frame.topMargin - frame.topMargin
                    }
                    2 -> {
                        val navigationFrame = navigationBar.frame
                        frame = Bounds(0, navigationFrame.topMargin + navigationFrame.height, viewBounds.width, 0)
                        frame.height = viewBounds.height - frame.topMargin
                    }
                    3, 4 -> frame = viewBounds
                }
                // The first matching container type picks the template class; unknown types fall
                // back to BaseTemplate.
                val template: BaseTemplate = when (container) {
                    is ContainerTerms -> TermsView(container, frame, context)
                    is ContainerLogin -> LoginTemplate(container, frame, context)
                    is ContainerPassword -> PasswordTemplate(container, frame, context)
                    is ContainerWizardWelcome -> WizardWelcomeTemplate(container, frame, context)
                    is ContainerWizardNotifications -> WizardNotificationsTemplate(container, frame, context)
                    is ContainerProfile -> ProfileTemplate(container, frame, context)
                    is ContainerUser -> UserPage(container, frame, context)
                    is ContainerHome -> HomeTemplate(container, frame, context)
                    is ContainerAttendees -> AttendeesTemplate(container, frame, context)
                    is ContainerDashboard -> DashboardTemplate(container, frame, context)
                    is ContainerTicket -> TicketTemplate(container, frame, context)
                    is ContainerInbox -> InboxTemplate(container, frame, context)
                    is ContainerWebsite -> WebsiteTemplate(container, frame, context)
                    is ContainerPdf -> PdfTemplate(container, frame, context)
                    is ContainerSessions -> SessionsTemplate(container, frame, context)
                    is ContainerSession -> SessionDetailPage(container, frame, context)
                    is ContainerFeed -> FeedTemplate(container, frame, context)
                    is ContainerMessages -> MessagesTemplate(container, frame, context)
                    is ContainerMessageEdit -> MessageEditScreen(container, frame, context)
                    is ContainerPictures -> PicturesTemplate(container, frame, context)
                    is ContainerPhotobooth -> PhotoboothView(container, frame, context)
                    is ContainerPhotoboothShare -> PhotoboothShareTemplate(container, frame, context)
                    is ContainerScanner -> ScannerTemplate(container, frame, context)
                    is ContainerList -> ContainerListTemplate(container, frame, context)
                    else -> BaseTemplate(container, frame, context)
                }
                templates.add(template)
                // Inserting at the navigation bar's index keeps templates below the bars and the
                // busy overlay in drawing order; new templates stay hidden until cleanup or the
                // transition shows the top one.
                addView(template, indexOfChild(navigationBar))
                template.visibility = GONE
            }
            if (animated) {
                // Clicks on this view are turned off as the transition starts.
                isClickable = false
                val newTemplate = templates.last()
                val completion = TransitionAction(1, this)
                if (newTemplate.visibility != VISIBLE) {
                    newTemplate.visibility = VISIBLE
                }
                // The outgoing screen is paused before the incoming one loads, so the two are
                // never both resumed while both are visible.
                if (previousTemplate != null && previousTemplate.active) {
                    previousTemplate.onPause()
                }
                if (!newTemplate.loaded) {
                    newTemplate.load()
                }
                // Phase 1 of both helpers places the new screen off to one side and parks its
                // changed bar items; ViewTransition then captures all eight views, any of which
                // may be null, and animates them over 300 ms on an ease-in-out curve.
                slideTemplates(newTemplate, previousTemplate, false, 1)
                layoutNavigationItems(newTemplate, previousTemplate, 1)
                val transition = ViewTransition()
                val views = arrayOf<View?>(
                    newTemplate,
                    newTemplate.itemNavigation.leftView,
                    newTemplate.itemNavigation.titleView,
                    newTemplate.itemNavigation.rightView,
                    previousTemplate,
                    previousTemplate?.itemNavigation?.leftView,
                    previousTemplate?.itemNavigation?.titleView,
                    previousTemplate?.itemNavigation?.rightView
                )
                for (view in views) {
                    transition.capture(view)
                }
                transition.duration = 300L
                transition.interpolator = AccelerateDecelerateInterpolator()
                transition.endAction = PushTransitionListener(previousTemplate, newTemplate, this, completion)
                transition.animate(PushTransitionEnd(this, newTemplate, previousTemplate))
            } else {
                // Without animation, cleanup first retires removed templates and brings the new
                // top up, then the bars and items are snapped to their final state in one pass.
                cleanupTemplates()
                updateBarAlpha(templates.lastOrNull())
                slideTemplates(templates.lastOrNull(), null, false, 2)
                layoutNavigationItems(templates.lastOrNull(), previousTemplate, 1)
                layoutNavigationItems(templates.lastOrNull(), previousTemplate, 2)
                layoutNavigationItems(templates.lastOrNull(), previousTemplate, 3)
                updateStatusBar(templates.lastOrNull()?.container)
            }
        } else if (!removedTemplates.isEmpty()) {
            // In the pop case previousTemplate must exist, since a removal implies an earlier top;
            // newTemplate is null when the stack has become empty.
            if (animated) {
                isClickable = false
                previousTemplate!!
                val newTemplate = templates.lastOrNull()
                val completion = TransitionAction(1, this)
                if (previousTemplate.active) {
                    previousTemplate.onPause()
                }
                if (newTemplate != null) {
                    if (newTemplate.visibility != VISIBLE) {
                        newTemplate.visibility = VISIBLE
                    }
                    if (!newTemplate.loaded) {
                        newTemplate.load()
                    }
                }
                // opening is true here, so the revealed screen starts one width to the left, and
                // phase 2 offsets the leaving one half a width to the right, mirroring the push.
                slideTemplates(newTemplate, previousTemplate, true, 1)
                layoutNavigationItems(newTemplate, previousTemplate, 1)
                val transition = ViewTransition()
                val views = arrayOf<View?>(
                    newTemplate,
                    newTemplate?.itemNavigation?.leftView,
                    newTemplate?.itemNavigation?.titleView,
                    newTemplate?.itemNavigation?.rightView,
                    previousTemplate,
                    previousTemplate.itemNavigation.leftView,
                    previousTemplate.itemNavigation.titleView,
                    previousTemplate.itemNavigation.rightView
                )
                for (view in views) {
                    transition.capture(view)
                }
                transition.duration = 300L
                transition.interpolator = AccelerateDecelerateInterpolator()
                transition.endAction = PopTransitionListener(previousTemplate, newTemplate, this, completion)
                transition.animate(PopTransitionEnd(this, newTemplate, previousTemplate))
            } else {
                cleanupTemplates()
                updateBarAlpha(templates.lastOrNull())
                slideTemplates(templates.lastOrNull(), null, false, 2)
                layoutNavigationItems(templates.lastOrNull(), previousTemplate, 1)
                layoutNavigationItems(templates.lastOrNull(), previousTemplate, 2)
                layoutNavigationItems(templates.lastOrNull(), previousTemplate, 3)
                updateStatusBar(templates.lastOrNull()?.container)
            }
        }
    }

    /**
     * Cancels any sync still pending. When inactive it then syncs at once without animation; when
     * active it posts a sync 10 ms later on the main looper, so several stack changes within that
     * window collapse into one sync. The delayed call reads active again, so going inactive in
     * between makes that sync unanimated.
     */
    fun scheduleTemplateSync() {
        val handler = updateHandler
        if (handler != null) {
            handler.removeCallbacksAndMessages(null)
            updateHandler = null
        }
        val animated = active
        if (!animated) {
            syncTemplates(animated)
            return
        }
        val newHandler = Handler(Looper.getMainLooper())
        updateHandler = newHandler
        newHandler.postDelayed({ syncTemplates(active) }, 10L)
    }

    /**
     * Handles horizontal placement for transitions: each frame is the template's bounds offset by
     * an x value and its current top, so only x changes. clearBack is true when opening or when
     * the front container's transition is 3, and it flips every direction.
     */
    fun slideTemplates(
        frontTemplate: BaseTemplate?,
        backTemplate: BaseTemplate?,
        opening: Boolean,
        part: Int
    ) {
        val clearBack = opening || frontTemplate != null && frontTemplate.container.transition == 3
        if (part == 0) {
            throw NullPointerException()
        }
        when (part) {
            // Phase 1: the front template starts one view width to the right, or to the left when
            // clearBack is set; with a 1080 px view that is x 1080 or -1080.
            1 -> {
                if (frontTemplate != null) {
                    if (!clearBack) {
                        frontTemplate.frame =
                            frontTemplate.bounds.offsetBy(viewBounds.width, frontTemplate.frame.topMargin)
                    } else {
                        frontTemplate.frame =
                            frontTemplate.bounds.offsetBy(-viewBounds.width, frontTemplate.frame.topMargin)
                    }
                    // The first viewIndex children are rotated to the end of the child list, which
                    // leaves the back template at index 0, drawn beneath everything else: [S, A,
                    // B, nav] with A as the back template becomes [A, B, nav, S].
                    if (backTemplate != null) {
                        val parent = backTemplate.getParentView()
                        if (parent != null) {
                            val viewIndex = parent.indexOfChild(backTemplate)
                            for (index in 0 until viewIndex) {
                                parent.bringChildToFront(parent.getChildAt(0))
                            }
                        }
                    }
                }
            }
            // Phase 2: the front template lands at x 0 and the back one is pushed half a width
            // aside, left by default and right when clearBack is set; a 1080 px view gives -540 or
            // 540, truncated toward zero for odd widths.
            2 -> {
                if (frontTemplate != null) {
                    frontTemplate.frame =
                        frontTemplate.bounds.offsetBy(0, frontTemplate.frame.topMargin)
                }
                if (!clearBack) {
                    if (backTemplate != null) {
                        backTemplate.frame = backTemplate.bounds.offsetBy(
                            (-viewBounds.width * 0.5).toInt(),
                            backTemplate.frame.topMargin
                        )
                    }
                } else if (backTemplate != null) {
                    backTemplate.frame = backTemplate.bounds.offsetBy(
                        (viewBounds.width * 0.5).toInt(),
                        backTemplate.frame.topMargin
                    )
                }
            }
        }
    }

    /**
     * Each removed template is paused if active, detached, destroyed if loaded and then unloaded.
     * Among the kept templates, all but the last are paused, hidden and destroyed; the last is
     * loaded if this view is loaded, made visible, and resumed if this view is active. When this
     * view is inactive every active template is paused, and when it is unloaded every loaded
     * template is destroyed.
     */
    fun cleanupTemplates() {
        // The list is drained from the front, one template per pass.
        while (removedTemplates.isNotEmpty()) {
            val template = removedTemplates.first()
            if (template.active) {
                template.onPause()
            }
            template.removeFromParent()
            if (template.loaded) {
                template.onDestroy()
            }
            template.unload()
            removedTemplates.remove(template)
        }
        val isActive = active
        // The size is read once, and the loop never changes the list, so the last index stays the
        // top screen throughout.
        val size = templates.size
        for (templateIndex in 0 until size) {
            val template = templates[templateIndex]
            if (template.active && (!isActive || templateIndex < templates.size - 1)) {
                template.onPause()
            }
            if (templateIndex < templates.size - 1 && template.visibility == VISIBLE) {
                template.visibility = GONE
            }
            if (template.loaded && (!loaded || templateIndex < templates.size - 1)) {
                template.onDestroy()
            }
            if (templateIndex == templates.size - 1) {
                if (loaded && !template.loaded) {
                    template.load()
                }
                if (template.visibility != VISIBLE) {
                    template.visibility = VISIBLE
                }
                if (isActive && !template.active) {
                    template.onResume()
                }
            }
        }
    }

    /**
     * The sync runs at once when inactive and 10 ms later when active; tab states are refreshed
     * right away.
     */
    override fun onStackPush(stack: ContainerStack, element: Container) {
        scheduleTemplateSync()
        updateTabStates(true)
    }

    /**
     * Tab taps count only when the top template shows tabs, meaning its container's barsMode is
     * exactly 1; with no template the mode is taken as 0 and the tap is ignored. The button's
     * index in tabButtons selects the matching model tab, which is passed to the navigation
     * observer with false.
     */
    override fun onButtonClick(button: View) {
        if (button is TabButton) {
            val currentTemplate = templates.lastOrNull()
            val container = currentTemplate?.container
            val barsMode = if (container != null) container.barsMode else 0
            if (barsMode != 1) {
                return
            }
            val index = tabButtons.indexOf(button)
            if (index >= 0) {
                val observer = _model.navigation.observer
                if (observer != null) {
                    observer.setTabSelected(_model.navigation.tabs[index], false)
                }
            }
        }
    }

    /**
     * Every size change posts setupLayout 50 ms later; viewBounds is updated right away so the
     * deferred call uses the latest size.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewBounds = Bounds(0, 0, w, h)
        postDelayed({ setupLayout() }, 50L)
    }

    /**
     * Tapped label links go to the navigation's command runner with false as the second argument;
     * when no runner is set the tap is dropped.
     */
    override fun onLinkClick(label: TextLabel, uri: Uri) {
        _model.navigation.runCommand?.execute(uri, false)
    }

    override fun onStackPop(stack: ContainerStack, element: Container?) {
        scheduleTemplateSync()
        updateTabStates(true)
    }

    /**
     * Only events from the model's navigation object are handled: a new tab list rebuilds the
     * buttons, while selection or badge changes just refresh them.
     */
    override fun propertyChange(e: PropertyChangeEvent?) {
        if (e != null && e.source === _model.navigation) {
            when (e.propertyName) {
                "tabSelected" -> updateTabStates(true)
                "tabs" -> rebuildTabs()
                "tabsBadges" -> updateTabStates(true)
            }
        }
    }

    /**
     * Re-running cleanup applies the current loaded and active flags to every template.
     */
    override fun onObservableChanged(observable: ObservableModel) {
        // The model notifies only when its busy state changes.
        if (observable === _model) {
            cleanupTemplates()
        }
    }

    /**
     * Shows or hides the status bar by toggling FLAG_FULLSCREEN on the activity window; visible
     * means the flag is clear, and the window is left alone when it already matches or when there
     * is no activity.
     */
    fun setStatusBarVisible(state: Boolean) {
        val window = MainActivity.sharedActivity?.window ?: return
        val currentWindow = MainActivity.sharedActivity?.window
        val visible = currentWindow != null &&
            (currentWindow.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN
        if (visible == state) {
            return
        }
        if (state) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Forwards the event to every BaseFrameView below this view; the list is collected before
     * dispatch, so views added or removed by handlers do not change who receives this event.
     */
    override fun onPositionChanged(event: Int) {
        val views = ArrayList<BaseFrameView>()
        collectViews(BaseFrameView::class.java, this, views)
        for (view in views) {
            view.onPositionChanged(event)
        }
    }

    /**
     * Uses the same fan-out as onPositionChanged, for selection events.
     */
    override fun onSelectionChanged(event: Int) {
        val views = ArrayList<BaseFrameView>()
        collectViews(BaseFrameView::class.java, this, views)
        for (view in views) {
            view.onSelectionChanged(event)
        }
    }

    /**
     * Before the layout exists only the base load runs, and setupLayout calls load again
     * afterwards. After that, listeners are registered, tabs rebuilt, the stack synced without
     * animation, the lifecycle applied and tab states refreshed.
     */
    override fun load() {
        super.load()
        if (!insetsApplied) {
            return
        }
        // The membership checks stop repeated loads from registering this view twice.
        if (!_model.observers.contains(this)) {
            _model.observers.add(this)
        }
        if (!_model.stack.listeners.contains(this)) {
            _model.stack.listeners.add(this)
        }
        _model.navigation.addPropertyChangeListener(this)
        busyView.load()
        rebuildTabs()
        syncTemplates(false)
        cleanupTemplates()
        updateTabStates(false)
    }

    /**
     * One tab-bar cell with a normal and an active icon, of which only one is shown at a time,
     * plus a badge at the icon's top-right corner. container is assigned through setData and must
     * be set before configureView runs, or the lateinit access throws.
     */
    class TabButton(context: Context, bounds: Bounds?, data: Any) :
        BaseFrameView(context, bounds, data) {
        lateinit var container: Container
        lateinit var iconView: FileView
        lateinit var iconActiveView: FileView
        lateinit var badgeView: LabelBadge
        var badge: String? = null

        /**
         * Both icons are created and loaded up front so that selection only swaps visibility;
         * onLoaded runs at the end to apply the current enabled and selected state.
         */
        override fun configureView() {
            super.configureView()
            iconView = FileView(
                context, computeIconBounds(
                    container.icon
                ), IconFont.Icon.Image
            )
            addView(iconView)
            iconView.setFile(container.icon)
            iconView.load()
            iconActiveView = FileView(
                context, computeIconBounds(
                    container.iconActive
                ), IconFont.Icon.Image
            )
            addView(iconActiveView)
            iconActiveView.setFile(container.iconActive)
            iconActiveView.load()
            badgeView = LabelBadge(context)
            addView(badgeView)
            updateBadge()
            onLoaded()
        }

        /**
         * Disabled buttons are dimmed to 30 % opacity; selection shows the active icon and hides
         * the normal one.
         */
        override fun onLoaded() {
            if (!isEnabled) {
                alpha = 0.3f
            } else {
                alpha = 1f
            }
            iconView.visibility = if (isSelected) GONE else VISIBLE
            iconActiveView.visibility = if (isSelected) VISIBLE else GONE
        }

        /**
         * Aspect-fits the icon into the button bounds inset by 2 dp when the tab's container has
         * children and by 8 dp otherwise, then centres it within the full bounds. If the inset
         * area is 200 x 64 and the icon is 128 x 128, scale is min(1.5625, 0.5) = 0.5, giving 64 x
         * 64, placed at x (240 - 64) / 2 = 88 and y (88 - 64) / 2 = 12 in a 240 x 88 button.
         * Without both pixel dimensions the result is empty bounds.
         */
        fun computeIconBounds(file: ContainerFile?): Bounds {
            if (file?.pixelWidth != null && file.pixelHeight != null) {
                val aspectRatioWidth = file.pixelWidth!!.toFloat()
                val aspectRatioHeight = file.pixelHeight!!.toFloat()
                val margin = if (!container.children.isEmpty()) 2f else 8f
                val availableBounds = bounds.inset(
                    Theme.ThemeHelpers.dpToPx(context, margin),
                    Theme.ThemeHelpers.dpToPx(context, margin)
                )
                val scale =
                    Math.min(availableBounds.width / aspectRatioWidth, availableBounds.height / aspectRatioHeight)
                val scaledBounds = Bounds()
                scaledBounds.width = (aspectRatioWidth * scale).toInt()
                scaledBounds.height = (aspectRatioHeight * scale).toInt()
                scaledBounds.leftMargin = (bounds.width - scaledBounds.width) / 2
                scaledBounds.topMargin = (bounds.height - scaledBounds.height) / 2
                return scaledBounds
            }
            return Bounds()
        }

        /**
         * The badge is positioned only while visible: its centre sits on the icon's right edge,
         * half its own height down, so its top edge touches the button's top.
         */
        fun updateBadge() {
            badgeView.value = badge
            if (badgeView.visibility == VISIBLE) {
                val iconFrame = iconView.frame
                badgeView.center =
                    Point2(
                        iconFrame.leftMargin + iconFrame.width,
                        badgeView.frame.height / 2
                    )
            }
        }

        /**
         * Releases both icon files when the button leaves the window, for example after
         * rebuildTabs removes it.
         */
        public override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            iconView.release()
            iconView.setFile(null)
            iconActiveView.release()
            iconActiveView.setFile(null)
        }

        /**
         * Places the badge again after the enabled state changes.
         */
        override fun setEnabled(enabled: Boolean) {
            super.setEnabled(enabled)
            updateBadge()
        }

        /**
         * updateTabStates sets isSelected, which lands here and swaps the icons.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            onLoaded()
        }

        /**
         * Any data that is not a Container fails the cast.
         */
        override fun setData(data: Any?) {
            container = data as Container
        }
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
