/*
 * Sets up the app once at construction and then acts as the DataSource that passes each container
 * event to a fixed list of handlers. The constructor sets the global directory paths and creates
 * the folders. It then sets theme fonts and sizes, builds and registers the handlers, runs version
 * upgrades, and pushes the prepared root container onto the conversation stack. Each handler
 * receives this controller as its data source, so a handler calling createItem or addItem on it
 * reaches all handlers again. List order matters: handlers run in insertion order, and the first
 * one to answer wins in queryFlag and executeCommand.
 */
package app.controller

import android.content.Context
import android.graphics.Typeface
import android.os.Debug
import app.data.AppGlobals
import app.data.AppState
import app.data.Database
import app.model.AppVersion
import app.container.Container
import app.style.IconFont
import app.style.Theme
import app.util.CollectionUtils
import com.alsator.template.handlers.InterfaceHandler
import java.io.File

class AppController2(conversation: AppState, database: Database, context: Context)
: DataSource {
    /**
     * Preferences key for the version string seen on the last start; it is compared with the
     * current version to decide whether onUpgrade runs.
     */
    val versionPrefKey =
        "ControllerLastApplicationVersion"

    val handlers = ArrayList<BaseHandler>()

    val appContext : Context = context

    init {
        // 1.) check flags
        if(Debug.isDebuggerConnected()) {
            // Set only when a debugger is attached during construction; otherwise the flag is left
            // as it was.
            AppGlobals.debug = 1
        }

        // - create directories
        context.filesDir.run{
            // contentDirectory comes first: projectsDirectory and filesDirectory are built on it.
            AppGlobals.contentDirectory = File(this, "content")
            AppGlobals.projectsDirectory = File(AppGlobals.contentDirectory, "projects")
            AppGlobals.filesDirectory = File(AppGlobals.contentDirectory, "files")
            AppGlobals.sharesDirectory = File(this, "shares")
        }

        // contentDirectory is not listed; mkdirs on the two folders inside it creates it.
        CollectionUtils.listOf(
            AppGlobals.projectsDirectory,
            AppGlobals.filesDirectory,
            AppGlobals.sharesDirectory,
            context.cacheDir
        ).forEach{
            if(!it.exists()) {
                it.mkdirs()
            }
        }

        // - register fonts
        Theme.fontRegular = Typeface.createFromAsset(context.assets, "fonts/Roboto-Regular.ttf")
        Theme.fontBold = Typeface.createFromAsset(context.assets, "fonts/Roboto-Bold.ttf")

        // fontDefault shares the regular typeface object instead of loading a third font.
        Theme.fontDefault = Theme.fontRegular

        // Each sp-based text size is the converted pixel value scaled by the same factor
        // 1.3333334, while the dp-based sizes below are not scaled; if spToPx returned 30 px for
        // 22 sp, sizeCaptionSmall would be about 40 px.
        Theme.sizeCaptionSmall = Theme.ThemeHelpers.spToPx(context, 22f) * 1.3333334f
        Theme.sizeHeadline = Theme.ThemeHelpers.spToPx(context, 20f) * 1.3333334f
        Theme.sizeSubtitle = Theme.ThemeHelpers.spToPx(context, 18f) * 1.3333334f

        Theme.sizeBodyLarge = Theme.ThemeHelpers.spToPx(context, 16f) * 1.3333334f
        Theme.sizeBodySmall = Theme.ThemeHelpers.spToPx(context, 14f) * 1.3333334f
        Theme.sizeBody = Theme.ThemeHelpers.spToPx(context, 13f) * 1.3333334f
        Theme.sizeFootnote = Theme.ThemeHelpers.spToPx(context, 12f) * 1.3333334f
        Theme.sizeMicro = Theme.ThemeHelpers.spToPx(context, 10f) * 1.3333334f
        Theme.sizeNano = Theme.ThemeHelpers.spToPx(context, 8f) * 1.3333334f

        // sizeLargest copies the already scaled micro value, so it follows sizeMicro's sp size and
        // has no size of its own.
        Theme.sizeLargest = Theme.sizeMicro

        // sizeSm and paddingLarge copy this value, and sizeTiny and paddingMedium copy sizeSm, so
        // all five equal the pixel value of 10 dp.
        Theme.sizeXs = Theme.ThemeHelpers.dpToPx(context, 10f)
        Theme.sizeSm = Theme.sizeXs
        Theme.paddingLarge = Theme.sizeXs

        Theme.sizeTiny = Theme.sizeSm
        Theme.paddingMedium = Theme.sizeSm

        Theme.sizeCaption = Theme.ThemeHelpers.dpToPx(context, 40f)
        Theme.sizeHeading = Theme.ThemeHelpers.dpToPx(context, 40f)

        Theme.sizeTitle = Theme.ThemeHelpers.dpToPx(context, 45f)
        Theme.sizeDisplay = Theme.ThemeHelpers.dpToPx(context, 5f)

        // - iconfonts
        IconFont.fontRegular = Typeface.createFromAsset(context.assets, "fonts/Font Awesome 6 Pro-Regular-400.otf")
        IconFont.fontSolid = Typeface.createFromAsset(context.assets, "fonts/Font Awesome 6 Pro-Solid-900.otf")

        // 3.) create handlers
        handlers.add(TrackingSyncHandler(conversation, database, context, this))
        // Handlers are added in this order, which is also the order of every fan-out call and
        // first-match lookup below; each receives this controller while the list is still being
        // filled.
        handlers.add(FilesHandler(conversation, database, context, this))
        handlers.add(NavigationTabsHandler(conversation, database, context, this))

        handlers.add(InterfaceHandler(conversation, database, context, this))
        handlers.add(OnboardingFlow(conversation, database, context, this))

        handlers.add(AttendeesPresenter(conversation, database, context, this))
        handlers.add(NotificationWizardHandler(conversation, database, context, this))
        handlers.add(ProjectPresenter(conversation, database, context, this))

        handlers.add(SessionSyncHandler(conversation, database, context, this))

        handlers.add(MessagesPresenter(conversation, database, context, this))
        handlers.add(LikesHandler(conversation, database, context, this))
        handlers.add(ContactsHandler(conversation, database, context, this))

        handlers.add(PicturesController(conversation, database, context, this))
        handlers.add(PhotoboothHandler(conversation, database, context, this))
        handlers.add(ScannerController(conversation, database, context, this))

        handlers.add(ChatbotSyncManager(conversation, database, context, this))

        // 5.) other initializations

        for(handler in handlers) {
            // register runs only after every handler is in the list, so the full list is in place
            // before any handler registers.
            handler.register()
        }

        // - apply upgrades
        with(appContext.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE)) {
            // determine application version
            val previousVersion = getString(versionPrefKey, null)

            // A missing stored version, as on the first start, also differs, so upgrades run then
            // too; when the stored string matches, this block is skipped.
            if(previousVersion != "1.0.3.3") {
                // Every handler gets the same previous and current versions; the current one is
                // parsed with !!, so it must parse to a non-null value.
                for(handler in handlers) {
                    // apply releases
                    handler.onUpgrade(AppVersion.parse(previousVersion), AppVersion.parse("1.0.3.3")!!)
                }
                // The new version is stored only after all onUpgrade calls return, so if one
                // throws, the old value remains and the upgrades are attempted again on the next
                // start.
                edit().putString(versionPrefKey, "1.0.3.3").apply()
            }
        }

        // - initialize root container
        conversation.stack.add(createItem(conversation.root))
    }

    /**
     * Like the other void calls below, this forwards to every handler in list order with no early
     * exit, so each handler decides for itself whether the container concerns it.
     */
    override fun attachItem(container: Container?, flag: Boolean) {
        for(handler in handlers) {
            handler.attachItem(container, flag)
        }
    }

    /**
     * Returns the same instance after every handler has had a chance to fill it, which lets
     * callers wrap a new container inline, as the root push in init does.
     */
    override fun <T : Container> createItem(container: T): T {
        for(handler in handlers) {
            handler.createItem(container)
        }
        return container
    }

    override fun addItem(container: Container, flag: Boolean) {
        for(handler in handlers) {
            handler.addItem(container, flag)
        }
    }

    override fun navigate(container: Container) {
        for(handler in handlers) {
            handler.navigate(container)
        }
    }

    override fun deleteItem(container: Container) {
        for(handler in handlers) {
            handler.deleteItem(container)
        }
    }

    /**
     * Returns the first non-null answer in list order; later handlers are not asked, and null
     * means no handler answered.
     */
    override fun queryFlag(flag: Boolean): Boolean? {
        for(handler in handlers) {
            val o= handler.queryFlag(flag)
            if(o != null) {
                return o
            }
        }
        return null
    }

    override fun releaseItem(container: Container, flag: Boolean) {
        for(handler in handlers) {
            handler.releaseItem(container, flag)
        }
    }

    override fun removeItem(container: Container?, flag: Boolean) {
        for(handler in handlers) {
            handler.removeItem(container, flag)
        }
    }

    /**
     * Stops at the first handler that returns true, so a command claimed by an earlier handler
     * never reaches later ones; false means none claimed it.
     */
    override fun executeCommand(container: Container, data: Any?, flag: Boolean): Boolean {
        for(handler in handlers) {
            if(handler.executeCommand(container, data, flag)) {
                return true
            }
        }
        return false
    }

    override fun initItem(container: Container, flag: Boolean) {
        handlers.forEach{ handler ->
            handler.initItem(container, flag)
        }
    }
}
