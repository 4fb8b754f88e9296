/*
 * Fills the WizardPage slots for the notifications step: the navigation title, button label and
 * body text come from string resources, the illustration is inflated from a mipmap image, and the
 * button command comes from the container.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.container.Container
import app.session.WizardPage
import app.widget.Bounds
import app.command.Command
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.dgtl.events.R

/**
 * Introduction for the user
 */
@SuppressLint("ViewConstructor")
class WizardNotificationsTemplate(container: Container, bounds: Bounds, context: Context) :
    WizardPage(container, bounds, context) {
    override fun getNavigationTitle(): String? {
        // Resource ids are plain ints, so let with !! just passes the id through to getString.
        return R.string.wizard_notifications_navigation_title.let { context.resources.getString(it!!) }
    }

    override fun getButtonLabel(): String? {
        return R.string.wizard_notifications_button_handle.let { context.resources.getString(it!!) }
    }

    override fun getIllustration(): View {
        return inflateIllustration(R.mipmap.wizard_notifications)
    }

    override fun getBodyText(): String? {
        return R.string.wizard_notifications_text.let { context.resources.getString(it!!) }
    }

    /**
     * The cast requires a ContainerWizardNotifications; a page built on any other container throws
     * ClassCastException here.
     */
    override fun getButtonCommand(): Command? = (container as ContainerWizardNotifications).allowCommand
}
