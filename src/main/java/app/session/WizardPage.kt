/*
 * Base layout for wizard steps. Subclasses override the open getters to supply the title,
 * illustration, body text, button label and primary command, and initViews stacks these into the
 * scroll content. The skip button's visibility and its action both come from the
 * ContainerWizardBase skipCommand. The primary button runs whatever getButtonCommand returns,
 * which is the next command by default.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import app.command.Command
import app.container.Container
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.ButtonStyle
import app.widget.ButtonView
import app.widget.TextLabel
import com.alsator.template.valueObjects.ContainerWizardBase
import com.dgtl.events.R

/**
 * An onboarding wizard step: an illustration, a text, a button that runs the step's command and a
 * skip button shown while the step may be skipped.
 */
@SuppressLint("ViewConstructor")
open class WizardPage(container: Container, bounds: Bounds, context: Context) : BaseTemplate(container, bounds, context) {

    lateinit var _buttonPrimary: ButtonView
    lateinit var _buttonSkip: ButtonView

    open fun getNavigationTitle(): String? = container.title

    open fun getButtonLabel(): String? = null

    /**
     * With no illustration, the body text starts at the top gap.
     */
    open fun getIllustration(): View? = null

    open fun getBodyText(): String? = null

    /** The command of the primary button; the wizard's next command unless a step has its own. */
    open fun getButtonCommand(): Command? = (container as ContainerWizardBase).nextCommand

    /** An image view of the drawable, sized to it. */
    fun inflateIllustration(resId: Int): View = createImage(resId)

    /**
     * The screen title comes from getNavigationTitle, so subclasses override that instead of
     * getTitle.
     */
    override fun getTitle(): String? = getNavigationTitle()

    override fun initViews() {
        super.initViews()
        val width = _viewScrollContent.frame.width
        var y = Theme.sizeXs * 2
        // Called once per initViews. The illustration's frame size is read before it is added, and
        // the view is centered: a width of 1080 and an illustration 600 wide give x 240.
        val illustration = getIllustration()
        if (illustration != null) {
            val size = BaseFrameView.getViewFrame(illustration)
            _viewScrollContent.addView(illustration)
            BaseFrameView.setViewFrame(illustration, size.moveTo((width - size.width) / 2, y))
            y += size.height + Theme.sizeXs * 2
        }
        val label = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewScrollContent
            text = getBodyText()
            gravity = Gravity.CENTER
            horizontalMargin = Theme.paddingLarge
            topMargin = y
        })
        val labelFrame = BaseFrameView.getViewFrame(label)
        _buttonPrimary = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            setStyle(ButtonStyle.Core)
            text = getButtonLabel()
            horizontalMargin = Theme.paddingLarge
            // The primary button goes a double gap below the body text's bottom; the skip button
            // goes a single gap below the primary.
            topOffset = labelFrame.topMargin + labelFrame.height + Theme.sizeXs * 2
        })
        _buttonSkip = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            setStyle(ButtonStyle.Muted)
            text = context.resources.getString(R.string.wizard_button_skip)
            horizontalMargin = Theme.paddingLarge
            topOffset = _buttonPrimary.frame.topMargin + _buttonPrimary.frame.height + Theme.sizeXs
        })
        // The height includes the skip button even while it is hidden, because it is fixed here
        // and not recomputed when visibility changes.
        _viewScrollContent.frame = Bounds(0, 0, width, _buttonSkip.frame.topMargin + _buttonSkip.frame.height + Theme.sizeXs * 2)
    }

    override fun updateButtonVisibility() {
        super.updateButtonVisibility()
        val skip = (container as ContainerWizardBase).skipCommand
        // Calling the skip command with true serves as a test; only a true result shows the
        // button.
        _buttonSkip.visibility = if (skip?.execute(null, true) == true) View.VISIBLE else View.GONE
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        when (view) {
            // getButtonCommand is called at click time, so an override changes what the primary
            // button runs.
            _buttonPrimary -> getButtonCommand()?.execute(null, false)
            _buttonSkip -> (container as ContainerWizardBase).skipCommand?.execute(null, false)
        }
    }
}
