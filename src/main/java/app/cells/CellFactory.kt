/*
 * Maps a container's runtime type to a ViewType, then builds a fresh cell for that type.
 * createCell goes through cellType, so the two always agree, and a recycled cell only ever
 * receives containers of its own kind. Image and slider containers share the picture cell, and any
 * unmatched type gets the generic container cell.
 */
package app.cells

import android.content.Context
import app.container.Container
import app.session.AgendaSessionView
import app.session.BaseSessionView
import com.alsator.template.valueObjects.ContainerImage
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerUser

/** Picks and creates the cell that shows a container in a list. */
object CellFactory {

    /**
     * The checks run top to bottom, so a container that matches several branches gets the first
     * one.
     */
    fun cellType(container: Container): ViewType = when (container) {
        is ContainerSession -> ViewType.Session
        is ContainerUser -> ViewType.User
        is ContainerMessage -> ViewType.Message
        is ContainerImage, is ContainerSlider -> ViewType.Picture
        else -> ViewType.Container
    }

    fun createCell(context: Context, container: Container): BaseSessionView = when (cellType(container)) {
        ViewType.Session -> AgendaSessionView(context)
        ViewType.User -> UserCell(context)
        ViewType.Message -> MessageCell(context)
        ViewType.Picture -> PictureCell(context)
        ViewType.Container -> ContainerCell(context)
    }
}
