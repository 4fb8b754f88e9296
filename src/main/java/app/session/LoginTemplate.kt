/*
 * Login form stacked in the scroll content: each field or button takes its top from the bottom of
 * the one above, and the content's height ends just past the privacy button. Every text edit
 * copies both fields into the ContainerLogin and asks the login command whether it can run, which
 * enables or disables the login button. setData must come before initViews and loadData, which
 * read login. The three buttons run the login, forgot and privacy commands.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.view.View
import app.container.Container
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.ButtonStyle
import app.widget.ButtonView
import app.widget.LabeledEditText
import com.alsator.template.valueObjects.ContainerLogin
import com.dgtl.events.R

/** The login screen: e-mail and password, the login button, and links to reset the password and to the privacy policy. */
@SuppressLint("ViewConstructor")
class LoginTemplate(container: Container, bounds: Bounds, context: Context) : BaseTemplate(container, bounds, context) {

    lateinit var login: ContainerLogin
    lateinit var _fieldIdentifier: LabeledEditText
    lateinit var _fieldPassword: LabeledEditText
    lateinit var _buttonLogin: ButtonView
    lateinit var _buttonPassword: ButtonView
    lateinit var _buttonPrivacy: ButtonView

    override fun setData(data: Any?) {
        super.setData(data)
        login = data as ContainerLogin
    }

    override fun getTitle(): String? = context.resources.getString(R.string.login_navigation_title)

    override fun initViews() {
        super.initViews()
        _fieldIdentifier = createEditText(LabeledEditText.EditTextParams().apply {
            anchor = _viewScrollContent
            labelText = context.resources.getString(R.string.login_field_identifier)
            viewMode = 9
            padding = Theme.paddingLarge
            offsetY = Theme.sizeXs * 2
        })
        _fieldPassword = createEditText(LabeledEditText.EditTextParams().apply {
            anchor = _viewScrollContent
            labelText = context.resources.getString(R.string.login_field_password)
            viewMode = 16
            padding = Theme.paddingLarge
            // The password field starts sizeXs below the identifier field's bottom, which is its
            // top margin plus its height.
            offsetY = BaseFrameView.getViewFrame(_fieldIdentifier).let { it.topMargin + it.height } + Theme.sizeXs
        })
        _buttonLogin = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            setStyle(ButtonStyle.Core)
            text = context.resources.getString(R.string.login_button_login)
            horizontalMargin = Theme.paddingLarge
            // The login button sits sizeXs*2 below the password field. The next two buttons follow
            // with no extra gap, each starting at the bottom of the button above.
            topOffset = BaseFrameView.getViewFrame(_fieldPassword).let { it.topMargin + it.height } + Theme.sizeXs * 2
        })
        _buttonPassword = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            text = context.resources.getString(R.string.login_button_password)
            horizontalMargin = Theme.paddingLarge
            topOffset = _buttonLogin.frame.topMargin + _buttonLogin.frame.height
        })
        _buttonPrivacy = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            text = context.resources.getString(R.string.login_button_privacy)
            horizontalMargin = Theme.paddingLarge
            topOffset = _buttonPassword.frame.topMargin + _buttonPassword.frame.height
        })
        // Only the height changes: it reaches sizeXs*2 past the privacy button's bottom, so
        // scrolling can reach every control.
        _viewScrollContent.frame = Bounds(0, 0, _viewScrollContent.frame.width, _buttonPrivacy.frame.topMargin + _buttonPrivacy.frame.height + Theme.sizeXs * 2)
    }

    override fun loadData() {
        super.loadData()
        updateText(login.identifier, _fieldIdentifier)
        updateText(login.password, _fieldPassword)
    }

    override fun updateButtonVisibility() {
        super.updateButtonVisibility()
        // Called with true, the command answers whether it can run. A missing command, or any
        // answer other than true, leaves the button disabled.
        _buttonLogin.isEnabled = login.loginCommand?.execute(null, true) == true
    }

    override fun afterTextChanged(s: Editable) {
        // Both fields are copied on every change, whichever field fired, so the container holds
        // the current pair before the check below.
        login.identifier = _fieldIdentifier.text.toString()
        login.password = _fieldPassword.text.toString()
        updateButtonVisibility()
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        when (view) {
            _buttonLogin -> {
                // beforeItemSelected runs only for login, and before the command executes.
                beforeItemSelected()
                login.loginCommand?.execute(null, false)
            }
            _buttonPassword -> login.forgotCommand?.execute(null, false)
            _buttonPrivacy -> login.privacyCommand?.execute(null, false)
        }
    }
}
