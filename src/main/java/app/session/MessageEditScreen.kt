/*
 * Builds and runs an edit screen for one message held in a ContainerMessageEdit. The screen has a
 * photo preview with camera, library and remove buttons, a text field with a send button beside
 * it, and a delete button below. initViews lays views out top to bottom, and each position is
 * derived from the frame of the view placed before it. Text edits and file choices write straight
 * into messageContainer.message, then call updateButtonVisibility, which asks the save command
 * whether saving is currently allowed. Save and delete clicks go to the container's commands, and
 * file picking goes through Navigator, which reports back through onFileChosen.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.view.View
import app.util.StringUtils
import com.dgtl.events.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerMessageEdit
import app.container.Container
import java.io.File
import app.style.IconFont
import app.style.Theme
import util.ResourceHelper
import app.widget.BadgeContainer
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.ButtonView
import app.widget.FileView
import app.widget.LabeledEditText
import app.widget.Navigator
import app.widget.Point2

/**
 * Edit screen for one ContainerMessageEdit. setData must run before initViews, because layout
 * reads messageContainer and the lateinit property throws if it is unset.
 */
@SuppressLint("ViewConstructor")
class MessageEditScreen(parent: Container, bounds: Bounds, context: Context) : BaseTemplate(parent, bounds, context), Navigator.Listener {

    lateinit var viewText: LabeledEditText
    lateinit var viewFile: FileView
    lateinit var buttonSave: ButtonView
    lateinit var buttonDelete: ButtonView
    lateinit var messageContainer: ContainerMessageEdit
    lateinit var buttonFileCamera: ButtonView
    lateinit var buttonFileLibrary: ButtonView
    lateinit var buttonFileDelete: ButtonView

    public override fun initViews() {
        super.initViews()

        // Throws if _viewScrollContent is still null when initViews runs.
        val content = _viewScrollContent!!

        // file wrapper
        val containerFile = BadgeContainer(content)
        // The badge container's default size is reused as a side inset, so the preview and the
        // buttons sit this far in from both edges.
        val containerFileGap = BadgeContainer.defaultSize

        // file
        val frame = Bounds(containerFileGap, 0, containerFile.bounds.width - containerFileGap * 2, 0)
        // The preview is 4:3, so a width of 400 gives a height of 300.
        frame.height = (frame.width * 0.75).toInt()
        viewFile = FileView(context, frame, IconFont.Icon.Image)
        containerFile.addView(viewFile)
        setBackground(viewFile, cornerRadius = Theme.sizeDisplay)
        viewFile.setFile(messageContainer.message.file)

        // button file camera
        val textParamsFileCamera = ButtonView.ButtonBuilder()
        textParamsFileCamera.anchor = containerFile
        textParamsFileCamera.padding = 6
        textParamsFileCamera.text = ResourceHelper.getString(context, R.string.message_edit_button_file_camera)
        textParamsFileCamera.icon = IconFont.Icon.Camera
        textParamsFileCamera.size = Theme.sizeXs
        textParamsFileCamera.color = Theme.ThemeHelpers.getTextColor(8)
        buttonFileCamera = createButton(textParamsFileCamera)
        // Puts the camera button's top on the preview's bottom edge, with its left at the gap
        // minus its own size value; with a gap of 16 and a size of 12, x is 4.
        buttonFileCamera.frame = buttonFileCamera.bounds.offsetBy(containerFileGap - buttonFileCamera.parameters.size, viewFile.frame.topMargin + viewFile.frame.height)

        // button file library
        val textParamsFileLibrary = ButtonView.ButtonBuilder()
        textParamsFileLibrary.anchor = containerFile
        textParamsFileLibrary.padding = 6
        textParamsFileLibrary.text = ResourceHelper.getString(context, R.string.message_edit_button_file_library)
        textParamsFileLibrary.icon = IconFont.Icon.Image
        textParamsFileLibrary.size = Theme.sizeXs
        textParamsFileLibrary.color = Theme.ThemeHelpers.getTextColor(8)
        buttonFileLibrary = createButton(textParamsFileLibrary)
        // Centres the library button under the preview; a centre y of bottom plus half its height
        // makes its top touch the preview's bottom.
        buttonFileLibrary.center = Point2(viewFile.center.x, viewFile.frame.topMargin + viewFile.frame.height + buttonFileLibrary.frame.height / 2)

        // button file delete
        val textParamsFileDelete = ButtonView.ButtonBuilder()
        textParamsFileDelete.anchor = containerFile
        textParamsFileDelete.padding = 6
        textParamsFileDelete.text = ResourceHelper.getString(context, R.string.message_edit_button_file_delete)
        textParamsFileDelete.icon = IconFont.Icon.Trash
        textParamsFileDelete.size = Theme.sizeXs
        textParamsFileDelete.color = Theme.ThemeHelpers.getTextColor(8)
        buttonFileDelete = createButton(textParamsFileDelete)
        // Right-aligns the remove button inside the gap, then adds the camera button's size value,
        // mirroring the leftward shift applied to the camera button.
        buttonFileDelete.frame = buttonFileDelete.bounds.offsetBy(containerFile.bounds.width - containerFileGap - buttonFileDelete.frame.width + buttonFileCamera.parameters.size, viewFile.frame.topMargin + viewFile.frame.height)

        // text
        val textParams = LabeledEditText.EditTextParams()
        textParams.anchor = containerFile
        textParams.layoutMode = 2
        textParams.hint = ResourceHelper.getString(context, R.string.messages_new_placeholder)
        viewText = createEditText(textParams)
        // The field's top is the camera button's bottom, less its size value, plus two sizeXs, and
        // its height is 100 dp. Left and width stay 0 here because they depend on the save button,
        // which is placed next.
        BaseFrameView.setViewFrame(viewText, Bounds(0, (buttonFileCamera.frame.topMargin + buttonFileCamera.frame.height - buttonFileCamera.parameters.size + 2 * Theme.sizeXs), 0, Theme.ThemeHelpers.dpToPx(context, 100f)))

        // button save
        val textParamsSave = ButtonView.ButtonBuilder()
        textParamsSave.anchor = containerFile
        textParamsSave.padding = 6
        textParamsSave.icon = IconFont.Icon.PaperPlaneTop
        textParamsSave.size = Theme.sizeXs
        buttonSave = createButton(textParamsSave)
        val textViewFrame = BaseFrameView.getViewFrame(viewText)
        // Aligns the save button's bottom with the text field's bottom and its right edge with the
        // inner gap, so it must follow the field's vertical placement.
        buttonSave.frame = buttonSave.bounds.offsetBy(containerFile.bounds.width - containerFileGap - buttonSave.frame.width, textViewFrame.topMargin + textViewFrame.height - buttonSave.frame.height)

        // text width up to the save button
        val textFrame = BaseFrameView.getViewFrame(viewText)
        textFrame.leftMargin = containerFileGap
        // The field stops sizeXs short of the save button; with the save button's left at 300,
        // sizeXs 8 and a left margin of 16, the width is 276.
        textFrame.width = (buttonSave.frame.leftMargin - Theme.sizeXs - textFrame.leftMargin)
        BaseFrameView.setViewFrame(viewText, textFrame)
        // Runs only after every child has its final frame.
        containerFile.arrange()

        // button delete
        val textParamsDelete = ButtonView.ButtonBuilder()
        // Anchored to the scroll content rather than the badge container, so it is placed below
        // the whole file block.
        textParamsDelete.anchor = _viewScrollContent
        textParamsDelete.padding = 4
        textParamsDelete.size = Theme.sizeXs
        textParamsDelete.text = ResourceHelper.getString(context, R.string.message_edit_button_delete)
        buttonDelete = createButton(textParamsDelete)
        buttonDelete.center = Point2(containerFile.center.x, containerFile.frame.topMargin + containerFile.frame.height + Theme.sizeXs + buttonDelete.frame.height / 2)
        // Sizes the scroll content to the scroll view's width and to a height ending at the delete
        // button's bottom, so scrolling reaches every view.
        _viewScrollContent!!.frame = Bounds(0, 0, BaseFrameView.getViewFrame(_viewScroll!!).width, buttonDelete.frame.topMargin + buttonDelete.frame.height)
    }

    override fun updateButtonVisibility() {
        buttonFileCamera.isEnabled = true
        buttonFileLibrary.isEnabled = true
        // Remove is enabled only while an attachment object exists.
        buttonFileDelete.isEnabled = messageContainer.message.file != null
        // Calls the save command with true as its second argument, while a click passes false.
        // Save is enabled only when the call returns exactly true; a missing command disables it.
        buttonSave.isEnabled = messageContainer.saveCommand?.execute(null, true) == true
    }

    override fun getTitle(): String? {
        val titleId: Int? = R.string.message_edit_navigation_title
        return if (titleId != null) {
            context.resources.getString(titleId)
        }
        else {
            null
        }
    }

    override fun onDestroy() {
    }

    override fun onPause() {
        super.onPause()
        // Pairs with viewFile.load in loadData.
        viewFile.release()
    }

    override fun afterTextChanged(s: Editable) {
        // Identity check, so edits in any other field of the base screen are ignored.
        if (_textFieldCurrent === viewText) {
            val message = messageContainer.message
            // first non-empty value, normalized
            var text: String? = null
            // Only the first value that is not blank is kept, after passing through
            // StringUtils.trim. If there is none, the message text becomes null.
            for (value in arrayOf(s.toString())) {
                if (!StringUtils.isBlank(value)) {
                    text = StringUtils.trim(value)
                    break
                }
            }
            // Writes to the model on every keystroke, then re-checks the buttons, since save
            // availability may depend on the text.
            message.text = text
            updateButtonVisibility()
        }
    }

    override fun onFileChosen(file: File?) {
        // Each pick replaces the attachment with a fresh ContainerFile. A null file still leaves a
        // non-null ContainerFile with a null localFile, so remove stays enabled.
        messageContainer.message.file = ContainerFile()
        messageContainer.message.file!!.localFile = file
        viewFile.setFile(messageContainer.message.file)
        updateButtonVisibility()
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (button === buttonFileCamera) {
            // This screen is passed as the Navigator.Listener that receives the picked file.
            Navigator.instance.pickFile(context, Navigator.Source.Camera, this)
        }
        else if (button === buttonFileLibrary) {
            Navigator.instance.pickFile(context, Navigator.Source.PhotoLibrary, this)
        }
        else if (button === buttonFileDelete) {
            // Clearing the attachment disables the remove button once updateButtonVisibility runs.
            messageContainer.message.file = null
            viewFile.setFile(null)
            updateButtonVisibility()
        }
        else if (button === buttonSave) {
            // trigger command
            messageContainer.saveCommand?.execute(null, false)
        }
        else if (button === buttonDelete) {
            // trigger command
            messageContainer.deleteCommand?.execute(null, false)
        }
    }

    public override fun setData(data: Any?) {
        super.setData(data)
        // Unchecked cast: it throws if data is null or of another type.
        messageContainer = data as ContainerMessageEdit
    }

    override fun loadData() {
        super.loadData()
        val text = messageContainer.message.text
        // Uses viewText, so loadData must run after initViews has created the views.
        updateText(text, viewText)
        viewFile.load()
    }

    override fun canGoBack(): Boolean {
        return true
    }

    override fun onBackPressed(isGesture: Boolean): Boolean {
        return false
    }
}
