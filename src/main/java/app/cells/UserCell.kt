/*
 * Reuses the container row layout for users by overriding what it shows: the formatted name as the
 * title, the job and company as the text, and the profile photo as the icon, drawn round.
 */
package app.cells

import android.annotation.SuppressLint
import android.content.Context
import app.container.Container
import app.model.ProfileFields
import app.widget.BaseFrameView
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerUser

/** A row showing a user's photo, name, job and company. */
@SuppressLint("ViewConstructor")
class UserCell(context: Context) : ContainerCell(context) {

    override fun initViews() {
        super.initViews()
        // A corner radius of half the icon's width makes the square icon a circle. This relies on
        // the frame that the parent's initViews just set.
        BaseFrameView.setBackground(_viewIcon, cornerRadius = _viewIcon.frame.width / 2)
    }

    override fun titleOf(container: Container): String? {
        return ProfileFields.NameFormatter.formatName(container as ContainerUser)
    }

    override fun textOf(container: Container): String? {
        val user = container as ContainerUser
        // A missing job or company is dropped, so one value shows alone. When both are missing the
        // result is null, which hides the text label.
        return listOfNotNull(user.getMetadataValueFor(ProfileFields.ProfileField.Job), user.getMetadataValueFor(ProfileFields.ProfileField.Company))
            .joinToString(", ").ifEmpty { null }
    }

    override fun fileOf(container: Container): ContainerFile? = (container as ContainerUser).photoFile
}
