/*
 * Password-reset form stacked in the scroll content: a label, the mail field sizeXs*2 below it,
 * and the reset button sizeXs*2 below the field. The content height is then set to end sizeXs*2
 * below the button. Each text change copies the field into the ContainerPassword's identifier and
 * asks the reset command whether it can run, enabling the button only on a true answer. setData
 * must come before initViews and loadData, which read password.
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
import app.widget.TextLabel
import com.alsator.template.valueObjects.ContainerPassword
import com.dgtl.events.R

/** The password reset screen: a text, the e-mail field and the reset button. */
@SuppressLint("ViewConstructor")
class PasswordTemplate(container: Container, bounds: Bounds, context: Context) : BaseTemplate(container, bounds, context) {

    lateinit var password: ContainerPassword
    lateinit var _fieldMail: LabeledEditText
    lateinit var _buttonReset: ButtonView

    override fun setData(data: Any?) {
        super.setData(data)
        password = data as ContainerPassword
    }

    override fun getTitle(): String? = context.resources.getString(R.string.password_navigation_title)

    override fun initViews() {
        super.initViews()
        // The label is kept only locally; its frame is used to place the mail field.
        val label = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewScrollContent
            text = context.resources.getString(R.string.password_text)
            horizontalMargin = Theme.paddingLarge
            topMargin = Theme.sizeXs * 2
        })
        _fieldMail = createEditText(LabeledEditText.EditTextParams().apply {
            anchor = _viewScrollContent
            labelText = context.resources.getString(R.string.password_field_mail)
            viewMode = 9
            padding = Theme.paddingLarge
            offsetY = BaseFrameView.getViewFrame(label).let { it.topMargin + it.height } + Theme.sizeXs * 2
        })
        _buttonReset = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            setStyle(ButtonStyle.Core)
            text = context.resources.getString(R.string.password_button_reset)
            horizontalMargin = Theme.paddingLarge
            topOffset = BaseFrameView.getViewFrame(_fieldMail).let { it.topMargin + it.height } + Theme.sizeXs * 2
        })
        _viewScrollContent.frame = Bounds(0, 0, _viewScrollContent.frame.width, _buttonReset.frame.topMargin + _buttonReset.frame.height + Theme.sizeXs * 2)
    }

    override fun loadData() {
        super.loadData()
        // Prefills the field from the container's identifier.
        updateText(password.identifier, _fieldMail)
    }

    override fun updateButtonVisibility() {
        super.updateButtonVisibility()
        _buttonReset.isEnabled = password.resetCommand?.execute(null, true) == true
    }

    override fun afterTextChanged(s: Editable) {
        password.identifier = _fieldMail.text.toString()
        // Re-checked on every text change, so the button follows the current text.
        updateButtonVisibility()
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        if (view === _buttonReset) {
            // beforeItemSelected runs before the reset command executes, in the same order as the
            // login screen.
            beforeItemSelected()
            password.resetCommand?.execute(null, false)
        }
    }
}
