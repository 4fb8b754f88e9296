/*
 * Opens a photobooth from a link and shares a photo taken in it. executeCommand pushes a
 * photobooth filled with the language's photobooth images, initItem gives it a share command and a
 * shuffled image order, and the share command pushes a share screen built around a file container
 * for the picture.
 */
package app.controller

import android.content.Context
import app.command.Command
import app.data.AppState
import app.data.Database
import app.container.Container
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import java.io.File

class PhotoboothHandler(model: AppState, database: Database, context: Context, dataSource: DataSource) :
    BaseHandler(model, database, context, dataSource) {
    /**
     * Only the share command of a photobooth is handled; all other commands are accepted without
     * doing anything.
     */
    override fun accept(command: Command, parameter: Any?, validate: Boolean): Boolean {
        var success: Boolean = true

        val container = command.context

        when (container) {
            is ContainerPhotobooth -> {
                when (command) {
                    container.shareCommand -> {
                        val file = parameter as? File
                        // Without a File parameter, sharing fails, even during validation.
                        if (file == null) {
                            success = false
                        } else if (!validate) {
                            val fileContainer = dataSource.createItem(ContainerFile())
                            fileContainer.fileState = 3
                            fileContainer.thumbnailFile = file

                            // The share screen takes the photobooth's title and is given its
                            // commands through createItem before it is pushed.
                            model.stack.push(
                                dataSource.createItem(
                                    ContainerPhotoboothShare(fileContainer)
                                        .also { it.title = container.title })
                            )
                        }
                    }

                    else -> {

                    }
                }
            }
        }

        return success
    }

    override fun releaseItem(container: Container, push: Boolean) {
        if (container is ContainerPhotobooth) {
            if (container.shareCommand != null) {
                container.shareCommand?.clear()
            }
        }
    }

    /**
     * Only links with target type 12 are handled here; all other containers give false.
     */
    override fun executeCommand(container: Container, parameter: Any?, validate: Boolean): Boolean {
        var success = false

        if (container is ContainerLink && container.targetType == 12) {
            // No photobooth can open without photobooth data in the current language, and
            // validation reports that too.
            if (model.language?.photobooth == null) {
                return false
            }
            if (!validate) {
                val photobooth = ContainerPhotobooth()
                photobooth.mode = 2
                photobooth.title = container.title
                photobooth.images = model.language!!.photobooth!!.images
                model.stack.push(dataSource.createItem(photobooth))
            }
            success = true
        }

        return success
    }

    override fun initItem(container: Container, push: Boolean) {
        if (container is ContainerPhotobooth) {
            container.shareCommand = Command(this, container)

            // Show the images in random order
            container.images =
                container.images.toMutableList()
                    .also { it.shuffle() }
        }
    }
}
