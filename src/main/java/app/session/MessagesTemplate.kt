/*
 * Extends the container list with a write button set as the navigation bar's right view; the bar's
 * right offset is taken from the button's size. The button shows only while the messages
 * container's write command reports that it can run, and a tap executes that command. FeedTemplate
 * gets all of this by inheritance.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.container.Container
import app.model.ProfileFields
import app.style.IconFont
import app.widget.Bounds
import app.widget.ButtonView
import com.alsator.template.valueObjects.ContainerMessages

/** A chat's messages, newest first, with a nav-bar button that writes a new message (writeCommand). */
@SuppressLint("ViewConstructor")
open class MessagesTemplate(container: Container, bounds: Bounds, context: Context) : ContainerListTemplate(container, bounds, context) {

    lateinit var _buttonWrite: ButtonView

    override fun initViews() {
        super.initViews()
        _buttonWrite = createButton(IconFont.Icon.Edit)
        itemNavigation.rightView = _buttonWrite
        itemNavigation.rightOffset = _buttonWrite.parameters.size
    }

    /** A chat without a title is named after its partner. */
    override fun getTitle(): String? = super.getTitle() ?: ProfileFields.NameFormatter.formatName((container as ContainerMessages).partner)

    override fun updateButtonVisibility() {
        super.updateButtonVisibility()
        // The command is checked with true. A null command counts as false, and GONE hides the
        // button and frees its space.
        val canWrite = (container as ContainerMessages).writeCommand?.execute(null, true) == true
        _buttonWrite.visibility = if (canWrite) View.VISIBLE else View.GONE
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        if (view === _buttonWrite) {
            (container as ContainerMessages).writeCommand?.execute(null, false)
        }
    }
}
