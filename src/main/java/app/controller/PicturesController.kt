/*
 * Keeps a local "Pictures" table in step with the server and builds gallery and slider screens
 * from it. onRefresh queues a RequestPictures. When the response reaches model.responses,
 * onItemAdded rewrites the table and, if a ContainerPictures is on top of the stack, refills it
 * through addItem. executeCommand pushes a gallery for a link, or a ContainerList holding a
 * ContainerSlider opened at the tapped picture. initItem gives such a list a Command, releaseItem
 * clears it, and accept forwards that command to the current slide's file.
 */
package app.controller

import android.content.Context
import app.command.Command
import app.container.Container
import app.container.ContainerList2
import app.data.AppState
import app.data.Database
import app.util.StringUtils
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerImage
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerPicture
import com.alsator.template.valueObjects.ContainerPictures
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestPictures
import ftcore.valueObjects.FTResponseResource
import java.util.ArrayList
import java.util.Date

class PicturesController(
    appState: AppState,
    database: Database,
    context: Context,
    dataSource: DataSource
) : BaseHandler(appState, database, context, dataSource) {
    override fun onRefresh() {
        // A request is added only if none is queued, so repeated refreshes don't pile up duplicate
        // requests.
        if (!model.requests.any { it is RequestPictures }) {
            model.requests.add(RequestPictures())
        }
    }

    override fun onItemAdded(collection: ContainerList2<RequestBase>, element: RequestBase) {
        // The same callback fires for other lists, and only additions to the responses list are
        // handled here.
        if (collection !== model.responses) return

        if (element is RequestPictures) {
            // The response is taken off the list before it is processed, so it is handled once.
            collection.remove(element)

            (element.response as? RequestPictures.ResponsePictures)?.let {
                // A non-zero status leaves both the table and the screen unchanged.
                if (it.status == 0) {
                    // The delete comes before the inserts, so it cannot remove the rows this
                    // response is about to add.
                    database.delete("Pictures", null)
                    (it.getValue("Pictures") as? List<*>)?.let { items ->
                        for (entry in items) {
                            // The cast throws if an entry is not an FTResponseResource, which ends
                            // the loop after the delete has already run.
                            val item = entry as FTResponseResource
                            // For example, Hash "ab12" with Extension "jpg" gives "ab12.jpg", a
                            // blank extension gives "ab12", and both blank gives null.
                            val dbQuery = Database.QueryBuilder()
                            // file hash and extension, joined with "."
                            dbQuery.put(
                                listOf(item.getString("Hash"), item.getString("Extension"))
                                    .filter { v -> !StringUtils.isBlank(v) }
                                    .takeIf { v -> v.isNotEmpty() }?.joinToString("."), "fileHash"
                            )
                            // These values are stored as doubles, while addItem reads takenOn back
                            // as a long and the pixel sizes as Int.
                            dbQuery.put(item.getDouble("Size"), "size")
                            dbQuery.put(item.getDouble("PixelWidth"), "pixelWidth")
                            dbQuery.put(item.getDouble("PixelHeight"), "pixelHeight")
                            dbQuery.put(item.getDouble("TakenOn"), "takenOn")
                            database.insert("Pictures", dbQuery)
                        }
                    }
                    (model.stack.peek() as? ContainerPictures)?.let { addItem(it, false) }
                }
            }
        }
    }

    override fun addItem(container: Container, dryRun: Boolean) {
        when (container) {
            is ContainerPictures -> {
                // A dry run returns before any query, so it has no effect.
                if (dryRun) return

                val items = ArrayList<ContainerPicture>()
                val dbQuery = Database.QueryBuilder()
                // Only the columns the list needs are read here; the pixel sizes are loaded per
                // picture in the ContainerPicture branch.
                dbQuery.select("fileHash", "takenOn")
                dbQuery.orderBy("takenOn", true)

                for (item in database.query("Pictures", dbQuery)) {
                    items.add(ContainerPicture().also { v ->
                        v.file = ContainerFile().also { f ->
                            f.fileState = 3
                            f.fileName = item.getAsString("fileHash")
                        }
                        // Seconds to milliseconds: a stored 1700 becomes Date(1700000); none
                        // stays null.
                        v.takenOn = item.getAsLong("takenOn")?.let { Date(it * 1000) }
                        // Each picture goes through createItem before it is added to the list.
                        dataSource.createItem(v)
                    })
                }
                container.items = items
                // The change is fired after items is assigned, so observers see the new list.
                container.firePropertyChange(null, null, "pictures")
            }
            is ContainerPicture -> {
                container.file?.let { file ->
                    val dbQuery = Database.QueryBuilder()
                    // The row is found by fileName, which the gallery branch set from the stored
                    // fileHash.
                    dbQuery.where(file.fileName, "fileHash")

                    database.queryOne("Pictures", dbQuery)?.let {
                        // A stored value that is not an Int leaves the width or height null.
                        file.pixelWidth = it["pixelWidth"] as? Int
                        file.pixelHeight = it["pixelHeight"] as? Int

                        // Set-up and both commands run only while addCommand is still null.
                        if (file.addCommand == null) {
                            // createItem runs before either command is read, and the open command
                            // runs before the add command.
                            dataSource.createItem(file)
                            file.openCommand?.execute(null, false)
                            file.addCommand?.execute(null, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the command stored on a ContainerList is handled, and its result is whether the current
     * slide's file command ran. Every other command is accepted with true.
     */
    override fun accept(command: Command, owner: Any?, dryRun: Boolean): Boolean {
        (command.context as? ContainerList)?.let {
            if (command === it.command) {
                // Only the first slider is used. An index outside the items, such as -1 when the
                // slider is empty, gives false.
                it.containers.firstOrNull { item -> item is ContainerSlider }?.let { s ->
                    (s as ContainerSlider).let { slider ->
                        if (slider.index >= 0 && slider.index < slider.items.size) {
                            if ((slider.items[slider.index] as ContainerImage).file?.command?.execute(null, dryRun) == true) {
                                return@accept true
                            }
                        }
                    }
                }
                return@accept false
            }
        }
        return true
    }

    override fun releaseItem(container: Container, dryRun: Boolean) {
        if ((container as? ContainerList)?.origin is ContainerPictures) {
            // This clears the command that initItem attached to lists opened from a gallery.
            container.command?.clear()
        }
    }

    override fun executeCommand(container: Container, owner: Any?, dryRun: Boolean): Boolean {
        when (container) {
            is ContainerLink -> {
                // link to the picture gallery
                if (container.targetType == 11) {
                    if (!dryRun) {
                        val data = ContainerPictures()
                        data.title = container.title
                        model.stack.push(dataSource.createItem(data))
                    }
                    return true
                }
            }
            is ContainerPicture -> {
                // A picture opens only from the gallery on top of the stack. A picture that is not
                // in that gallery returns false.
                val pictures = model.stack.peek() as? ContainerPictures ?: return false
                if (!pictures.items.contains(container)) return false

                if (!dryRun) {
                    val list = ContainerSlider()
                    // Items are copied in order and the tapped one's position is recorded, so
                    // tapping the third of five sets index 2.
                    for (item in pictures.items) {
                        list.items.add(item)
                        if (item === container) {
                            list.index = list.items.size - 1
                        }
                    }
                    // Titles are one-based, so with five slides the third reads "3/5".
                    for ((i, item) in list.items.withIndex()) {
                        (item as ContainerImage).title = String.format("%d/%d", i + 1,
                                list.items.size)
                    }
                    model.stack.push(dataSource.createItem(ContainerList().also {
                        it.title = pictures.title
                        it.containers = listOf(list)
                        it.firePropertyChange(null, null, "containers")

                        // origin marks the list so that initItem, releaseItem and accept can
                        // recognise it.
                        it.origin = pictures
                    }))
                }
                return true
            }
        }
        return false
    }

    override fun initItem(container: Container, dryRun: Boolean) {
        if ((container as? ContainerList)?.origin is ContainerPictures) {
            // The command's context is the list itself, which is how accept matches it.
            container.command = Command(this, container)
        }
    }
}
