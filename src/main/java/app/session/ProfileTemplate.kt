/*
 * Builds an editable profile screen in the base template's scroll content and keeps it in step
 * with a ContainerProfile. setData must store the profile before initViews runs. initViews stacks
 * the photo, one LabeledEditText per metadata entry and per question that has an identifier, then
 * the save and privacy buttons, moving a y cursor down as it goes. Each Field pairs an edit view
 * with read and write closures: loadData fills the views from the profile, and afterTextChanged
 * writes edits straight back. Tapping the photo opens the photo library through Navigator, and the
 * chosen file comes back through onFileChosen.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.view.View
import android.widget.EditText
import app.container.Container
import app.model.ProfileFields
import app.style.IconFont
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.ButtonStyle
import app.widget.ButtonView
import app.widget.FileView
import app.widget.LabeledEditText
import app.widget.Navigator
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerProfile
import com.dgtl.events.R
import java.io.File

/**
 * The user's own profile: the photo (tap to pick another), an edit field per profile field and
 * question, save and privacy buttons, and a close button once the onboarding is done.
 */
@SuppressLint("ViewConstructor")
class ProfileTemplate(container: Container, bounds: Bounds, context: Context) :
    BaseTemplate(container, bounds, context), Navigator.Listener {

    /** An edit field with the profile value it shows and stores. */
    class Field(val view: EditText, val read: () -> String?, val write: (String?) -> Unit)

    /**
     * Set only by setData. Because it is lateinit, initViews and loadData throw if they read it
     * before setData has run.
     */
    lateinit var profile: ContainerProfile
    lateinit var _viewPhoto: FileView
    /**
     * Holds fields in screen order, metadata fields first and then questions. afterTextChanged
     * searches it by view identity.
     */
    lateinit var _fields: MutableList<Field>
    lateinit var _buttonSave: ButtonView
    lateinit var _buttonPrivacy: ButtonView
    lateinit var _buttonClose: ButtonView

    override fun setData(data: Any?) {
        super.setData(data)
        profile = data as ContainerProfile
    }

    override fun getTitle(): String? = context.resources.getString(R.string.profile_navigation_title)

    override fun initViews() {
        super.initViews()
        val width = _viewScrollContent.frame.width
        // The photo is a 90 dp square, centered horizontally: with a content width of 1080 px and
        // a size of 270 px, x is (1080 - 270) / 2 = 405. A corner radius of half the side rounds
        // it into a circle.
        val size = Theme.ThemeHelpers.dpToPx(context, 90f)
        _viewPhoto = FileView(context, Bounds((width - size) / 2, Theme.sizeXs * 2, size, size), IconFont.Icon.User)
        BaseFrameView.setBackground(_viewPhoto, -1, cornerRadius = size / 2)
        _viewScrollContent.addView(_viewPhoto)
        _viewPhoto.setOnClickListener(this)
        // y is the running bottom edge: each field is placed below it, then y moves to that
        // field's bottom.
        var y = _viewPhoto.frame.topMargin + size + Theme.sizeXs

        _fields = mutableListOf()
        for (metadata in profile.metadatas) {
            // Mail, Phone and Website each get their own view mode value; every other metadata
            // field and every question uses 2.
            val field = addField(metadata.name, y, when (metadata.id) {
                ProfileFields.ProfileField.Mail.code -> 9
                ProfileFields.ProfileField.Phone.code -> 15
                ProfileFields.ProfileField.Website.code -> 4
                else -> 2
            })
            // The e-mail address is the login and is not changed here.
            field.isEnabled = metadata.id != ProfileFields.ProfileField.Mail.code
            // The closures capture this entry's id, so each edit view reads and writes only its
            // own value in the profile.
            _fields += Field(field, { profile.getMetadataValue(metadata.id) }, { profile.putMetadata(metadata.id, it) })
            y = BaseFrameView.getViewFrame(field).let { it.topMargin + it.height }
        }
        for (question in profile.questions) {
            // Answers are stored by identifier, so a question without one gets no field at all.
            val identifier = question.identifier ?: continue
            val field = addField(question.text, y, 2)
            _fields += Field(field, { profile.getAnswer(identifier) }, { profile.putAnswer(identifier, it) })
            y = BaseFrameView.getViewFrame(field).let { it.topMargin + it.height }
        }

        _buttonSave = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            setStyle(ButtonStyle.Core)
            text = context.resources.getString(R.string.profile_button_save)
            horizontalMargin = Theme.paddingLarge
            // The save button sits a double gap below the last field, or below the photo when
            // there are no fields. The privacy button follows it with no gap.
            topOffset = y + Theme.sizeXs * 2
        })
        _buttonPrivacy = createButton(ButtonView.ButtonBuilder().apply {
            anchor = _viewScrollContent
            text = context.resources.getString(R.string.profile_button_privacy)
            horizontalMargin = Theme.paddingLarge
            topOffset = _buttonSave.frame.topMargin + _buttonSave.frame.height
        })
        // The scroll content is resized to end a double gap below the privacy button, so the whole
        // form can be scrolled into view.
        _viewScrollContent.frame = Bounds(0, 0, width, _buttonPrivacy.frame.topMargin + _buttonPrivacy.frame.height + Theme.sizeXs * 2)

        _buttonClose = createButton(IconFont.Icon.Xmark)
        // The close button goes into the navigation bar's right slot under the key close, not into
        // the scroll content.
        itemNavigation.rightView = _buttonClose
        itemNavigation.rightKey = "close"
        itemNavigation.rightOffset = _buttonClose.parameters.size
    }

    fun addField(label: String, y: Int, mode: Int): LabeledEditText {
        return createEditText(LabeledEditText.EditTextParams().apply {
            anchor = _viewScrollContent
            labelText = label
            viewMode = mode
            padding = Theme.paddingLarge
            offsetY = y + Theme.sizeXs
        })
    }

    override fun loadData() {
        super.loadData()
        for (field in _fields) {
            // Each field shows the profile's current value through its read closure.
            updateText(field.read(), field.view)
        }
        _viewPhoto.setFile(profile.photoFile)
        _viewPhoto.load()
    }

    override fun updateButtonVisibility() {
        super.updateButtonVisibility()
        // Calling the close command with true as its second argument serves as a test. The button
        // shows only when that call returns true; a missing command hides it.
        _buttonClose.visibility = if (profile.closeCommand?.execute(null, true) == true) View.VISIBLE else View.GONE
    }

    override fun afterTextChanged(s: Editable) {
        // Only the field whose view is _textFieldCurrent is written; text changes in any other
        // view are ignored. On every change, the whole current text replaces the stored value.
        val field = _fields.firstOrNull { it.view === _textFieldCurrent } ?: return
        field.write(field.view.text.toString())
    }

    override fun onFileChosen(file: File?) {
        // A null file leaves the photo as it was.
        if (file == null) return
        // The chosen file serves as both the thumbnail and the local file, and the view is
        // reloaded to show it.
        profile.photoFile = ContainerFile().apply {
            thumbnailFile = file
            localFile = file
        }
        _viewPhoto.setFile(profile.photoFile)
        _viewPhoto.load()
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        when (view) {
            // This screen is passed as the pick listener, so the result arrives in onFileChosen.
            _viewPhoto -> Navigator.instance.pickFile(context, Navigator.Source.PhotoLibrary, this)
            _buttonSave -> {
                // The save runs after beforeItemSelected. The field values were already written to
                // the profile as they were typed.
                beforeItemSelected()
                profile.saveCommand?.execute(null, false)
            }
            _buttonPrivacy -> profile.privacyCommand?.execute(null, false)
            _buttonClose -> profile.closeCommand?.execute(null, false)
        }
    }
}
