/*
 * Fills the wizard step with its own title, body and button texts from resources, and has the
 * primary button run the start command.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import app.command.Command
import app.container.Container
import app.widget.Bounds
import com.alsator.template.valueObjects.ContainerWizardWelcome
import com.dgtl.events.R

/** The welcome step of the onboarding; its button starts the wizard. */
@SuppressLint("ViewConstructor")
class WizardWelcomeTemplate(container: Container, bounds: Bounds, context: Context) : WizardPage(container, bounds, context) {

    override fun getNavigationTitle(): String? = context.resources.getString(R.string.wizard_welcome_navigation_title)

    override fun getButtonLabel(): String? = context.resources.getString(R.string.wizard_welcome_button_start)

    override fun getBodyText(): String? = context.resources.getString(R.string.wizard_welcome_text)

    /**
     * The container must be a ContainerWizardWelcome. startCommand replaces the default next
     * command, and if it is null the button does nothing.
     */
    override fun getButtonCommand(): Command? = (container as ContainerWizardWelcome).startCommand
}
