/*
 * Shows a ContainerUser. initViews creates the card, the contact label and the contact button, and
 * loadData sizes them and stacks them down the scroll content. The contact button runs the user's
 * banner command and is shown only while that command, called with true, returns true.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.container.Container
import app.model.ProfileFields
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.ButtonStyle
import app.widget.ButtonView
import app.widget.TextLabel
import app.widget.UserCard
import com.alsator.template.valueObjects.ContainerUser
import com.dgtl.events.R

/** A user's page: photo, name and job, the contact fields, and an add-contact button (the user's banner command). */
@SuppressLint("ViewConstructor")
class UserPage(container: Container, frame: Bounds, context: Context) : BaseTemplate(container, frame, context) {

    lateinit var user: ContainerUser
    lateinit var _viewCard: UserCard
    lateinit var _labelFields: TextLabel
    lateinit var _buttonContact: ButtonView

    override fun setData(data: Any?) {
        super.setData(data)
        user = data as ContainerUser
    }

    /**
     * The base title takes precedence; the formatted name is used only when it is null.
     */
    override fun getTitle(): String? = super.getTitle() ?: ProfileFields.NameFormatter.formatName(user)

    override fun initViews() {
        super.initViews()
        _viewCard = UserCard(context, user)
        _viewScrollContent.addView(_viewCard)
        _labelFields = TextLabel(context, TextLabel.LabelParams().apply { anchor = _viewScrollContent })
        _buttonContact = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            setStyle(ButtonStyle.Core)
            horizontalMargin = Theme.paddingLarge
            text = context.resources.getString(R.string.user_button_contact)
        })
    }

    override fun loadData() {
        super.loadData()
        val width = _viewScrollContent.frame.width
        // The card starts with a height of 0 and is loaded before its height is read for y.
        _viewCard.frame = Bounds(0, Theme.sizeXs * 2, width, 0)
        _viewCard.load()
        var y = _viewCard.frame.topMargin + _viewCard.frame.height + Theme.sizeXs * 2

        // Mail, phone and website, one a line.
        val fields = ProfileFields.contactFields.mapNotNull { user.getMetadataValueFor(it) }
        // Contact fields the user lacks are dropped. When none remain, the label is hidden and
        // adds no gap.
        _labelFields.visibility = if (fields.isEmpty()) View.GONE else View.VISIBLE
        _labelFields.text = fields.joinToString("\n")
        BaseFrameView.setViewFrame(_labelFields, Bounds(Theme.paddingLarge, y, width - Theme.paddingLarge * 2, 99999))
        // The label's height is read after updateLayout, to place the button below it.
        _labelFields.updateLayout()
        if (fields.isNotEmpty()) y += BaseFrameView.getViewFrame(_labelFields).height + Theme.sizeXs * 2

        // Keeps the left margin and sets the top to y minus the button's parameters.size: y 500
        // with a size of 120 gives a top of 380.
        _buttonContact.frame = _buttonContact.frame.moveTo(_buttonContact.frame.leftMargin, y - _buttonContact.parameters.size)
        _viewScrollContent.frame = Bounds(0, 0, width, _buttonContact.frame.topMargin + _buttonContact.frame.height + Theme.sizeXs * 2)
    }

    override fun updateButtonVisibility() {
        super.updateButtonVisibility()
        _buttonContact.visibility = if (user.banner?.execute(null, true) == true) View.VISIBLE else View.GONE
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        if (view === _buttonContact) {
            user.banner?.execute(null, false)
            // Visibility is tested again after the command runs, so the button hides once the
            // banner command stops returning true.
            updateButtonVisibility()
        }
    }
}
