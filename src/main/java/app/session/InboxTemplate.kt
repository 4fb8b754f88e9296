/*
 * Adds a chat button to the navigation bar of the container list and ties its visibility and click
 * to the inbox's chatCommand.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.style.IconFont
import app.widget.Bounds
import app.widget.ButtonView
import com.alsator.template.valueObjects.ContainerInbox
import app.container.Container

@SuppressLint("ViewConstructor")
class InboxTemplate(container: Container, bounds: Bounds, context: Context) : ContainerListTemplate(container, bounds, context) {
    /**
     * Set by setData, which must run before updateButtonVisibility or a click; data of another
     * type fails the cast.
     */
    lateinit var _inboxContainer: ContainerInbox
    lateinit var _buttonChat: ButtonView

    override fun initViews() {
        super.initViews()
        _buttonChat = createButton(IconFont.Icon.CommentPlus)
        itemNavigation.rightView = _buttonChat
        itemNavigation.rightOffset = _buttonChat.parameters.size
    }

    override fun updateButtonVisibility() {
        val chatButton: View = _buttonChat
        val chatCommand = _inboxContainer.chatCommand
        // The command is asked with true as second argument, and only a true result shows the
        // button; without a command it stays hidden.
        val chatEnabled = chatCommand?.execute(null, true) ?: false

        chatButton.visibility = if (chatEnabled) View.VISIBLE else View.GONE
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)

        if (button === _buttonChat) {
            val chatCommand = _inboxContainer.chatCommand
            // A click runs the same command with false as second argument.
            chatCommand?.execute(null, false)
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)
        _inboxContainer = data as ContainerInbox
    }
}
