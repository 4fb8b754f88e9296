/*
 * Gives controllers a shared base for reading and writing the local database, opening links and
 * files through Android intents, and showing simple dialogs. Settings live in the Settings table,
 * keyed by a property code. A user is spread over the Users table and two relation tables, which
 * loadUser and saveUser keep in step. After register attaches the handler to the user model and
 * the response list, a change to the user's "isAuthenticated" property leads to onRefresh, but
 * only for a verified user; onResume does the same, and unregister detaches the handler again.
 * Most interface callbacks are no-ops or fixed answers for subclasses to override.
 */
package app.controller

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.data.AppGlobals
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import app.util.StringUtils
import app.command.Command
import app.container.Container
import app.container.ContainerList2
import app.container.ObservableModel
import app.data.AppState
import app.data.Database
import app.model.AppVersion
import app.model.ProfileFields
import app.model.UserProperty
import com.dgtl.events.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.Navigation
import com.alsator.template.valueObjects.RequestBase
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.io.File
import java.net.URI
import java.net.URL
import java.util.SortedMap
import java.util.UUID
import java.util.regex.Pattern

/**
 * Base class for handlers. It is itself a DataSource and also holds a separate DataSource, to
 * which loadUser hands new photo files. Its listener methods only receive events after register
 * has added it to model.user and model.responses.
 */
@Suppress(
    "UNUSED_PARAMETER",
    "unused")
open class BaseHandler(
    @JvmField val model: AppState,
    @JvmField val database: Database,
    @JvmField val context: Context,
    @JvmField val dataSource: DataSource
) : DataSource, Command.CommandFilter, ObservableModel.Observer, PropertyChangeListener, ContainerList2.Listener<RequestBase>
{
    /**
     * Response list callbacks are ignored here; subclasses override them to react to added or
     * removed requests.
     */
    override fun onItemRemoved(container: ContainerList2<RequestBase>, item: RequestBase) {
    }

    override fun onItemAdded(container: ContainerList2<RequestBase>, item: RequestBase) {
    }

    override fun attachItem(container: Container?, child: Boolean) {
    }

    /**
     * Null means this handler gives no answer, whatever the flag.
     */
    override fun queryFlag(flag: Boolean): Boolean? {
        return null
    }

    /**
     * Returning false reports that the command was not handled here.
     */
    override fun executeCommand(container: Container, command: Any?, flag: Boolean): Boolean {
        return false
    }

    /**
     * Returns the same object it was given, so items pass through unchanged unless a subclass
     * overrides this.
     */
    override fun <Item : Container> createItem(container: Item): Item {
        return container
    }

    override fun releaseItem(container: Container, flag: Boolean) {
    }

    /**
     * Final and empty, so subclasses cannot customize deletion.
     */
    final override fun deleteItem(container: Container) {
    }

    override fun initItem(container: Container, flag: Boolean) {
    }

    override fun addItem(container: Container, flag: Boolean) {
    }

    override fun removeItem(container: Container?, flag: Boolean) {
    }

    /**
     * Final and empty, so no handler ever acts on observable changes.
     */
    final override fun onObservableChanged(observable: ObservableModel) {
    }

    companion object {
        /**
         * Looks up the Settings row whose key equals the property code and returns its value
         * column, or null when no row exists. It is static so it can be used with any handler
         * passed in.
         */
        @JvmStatic
        fun readSetting(handler: BaseHandler, property: UserProperty): String?
        {
            return handler.database.queryOne(
                "Settings",
                Database.QueryBuilder()
                    .where(property.code, "key")
                    .select("value")
            )?.getAsString("value")
        }

        @JvmStatic
        fun generateUuid(): String {
            // A random version 4 UUID in its usual 36-character text form.
            return UUID.randomUUID().toString()
        }
    }

    /**
     * Instance shortcut for the static lookup on this handler's database.
     */
    fun readSetting(property: UserProperty): String? = readSetting(this, property)

    /**
     * A null, empty or blank value deletes the key's row, so readSetting then returns null. Any
     * other value is stored trimmed, e.g. " en " is written as "en". The key is given both as a
     * column and as the where condition of the write.
     */
    fun writeSetting(property: UserProperty, value: String?) {
        if (StringUtils.trim(value).isNullOrEmpty()) {
            database.delete(
                "Settings",
                Database.QueryBuilder()
                    .where(property.code, "key")
            )
        } else {
            database.write(
                "Settings",
                Database.QueryBuilder()
                    .put(property.code, "key")
                    .put(value?.trim(), "value")
                    .where(property.code, "key")
            )
        }
    }

    /**
     * Called once per version change; from is null on the first start.
     */
    open fun onUpgrade(from: AppVersion?, to: AppVersion) {
    }

    /**
     * Empty hook for subclasses.
     */
    open fun onStart() {
    }

    /**
     * Every resume may trigger a refresh, but only for a verified user.
     */
    open fun onResume() {
        refreshIfAuthenticated()
    }

    open fun onRefresh() {
        // called while the user is authenticated
    }

    /**
     * Shared by onResume and the authentication change listener, so onRefresh sees the same guard
     * from both paths.
     */
    fun refreshIfAuthenticated() {
        if (model.user.isVerified) onRefresh()
    }

    /**
     * Fills a user from the database and reports whether a Users row was found. The fields are
     * reset first, so a failed lookup leaves no data from an earlier user.
     */
    fun loadUser(container: ContainerUser): Boolean {
        container.role = ProfileFields.ContainerKind.Unknown
        container.isConfirmed = false
        container.metadata.clear()
        container.answers.clear()
        container.photoFile = null

        if (container.id == null && container.identifier == null) {
            // can't query user data without ID or identifier
            return false
        }

        // The let block yields a non-null value whenever a row exists (Unit when there is no
        // photo), so this tests only whether the user row was found. The id is preferred over the
        // identifier as the lookup key.
        return if (database.queryOne(
                "Users",
                Database.QueryBuilder().apply {
                    if (container.id != null) {
                        where(container.id, "id")
                    } else {
                        where(container.identifier, "identifier")
                    }
                }
            )?.let { cursor ->
                container.id = cursor.getAsInteger("id")
                container.identifier = cursor.getAsString("identifier")
                // An unknown or missing role code becomes Unknown instead of failing.
                container.role = ProfileFields.ContainerKind.ContainerKindLookup.fromCode(cursor.getAsInteger("roleId")) ?: ProfileFields.ContainerKind.Unknown
                container.isConfirmed = cursor.getAsBoolean("isConfirmed")

                // A photo is described only by its stored hash and size. The new file object gets
                // fileState 3 before it is passed to dataSource.createItem.
                if (cursor.get("photoHash") != null) {
                    container.photoFile = ContainerFile()
                    container.photoFile!!.fileState = 3
                    container.photoFile!!.fileName = cursor.getAsString("photoHash")
                    container.photoFile!!.pixelWidth = cursor.getAsInteger("photoWidth")
                    container.photoFile!!.pixelHeight = cursor.getAsInteger("photoHeight")

                    dataSource.createItem(container.photoFile!!)
                }
            } != null)
        {
            // Metadata and answers are read by the id just taken from the row, which also covers
            // lookups that started from the identifier alone.
            database.query(
                "UsersMetadatasRelations",
                Database.QueryBuilder()
                    .select(
                        "metadataId",
                        "value")
                    .where(container.id, "userId")
            ).forEach { cursor ->
                val metadataId: Int =
                    cursor.getAsInteger("metadataId")
                container.putMetadata(
                    metadataId,
                    cursor.getAsString("value")
                )
            }

            database.query(
                "UsersQuestionsRelations",
                Database.QueryBuilder()
                    .select(
                        "identifierQuestion",
                        "value")
                    .where(container.id, "userId")
            ).forEach { cursor ->
                val question: String = cursor.getAsString("identifierQuestion")
                container.putAnswer(
                    question,
                    cursor.getAsString("value")
                )
            }

            // metadata 5 falls back to the identifier
            if (container.getMetadataValue(5) == null) {
                // Mirrors saveUser, which leaves metadata 5 out when it equals the identifier, so
                // such a value is restored on load.
                container.putMetadata(5, container.identifier)
            }

            true
        } else {
            // Runs only when no row was found; the method still returns false.
            if (container is ContainerSpeaker)
            {
                // an unknown speaker keeps its own name as metadata 1
                container.putMetadata(1, container.title)
            }
            false
        }
    }

    /**
     * Writes the user's Users row, then replaces all of the user's metadata and answer rows. The
     * first and last name columns are copied from metadata 1 and 2.
     */
    fun saveUser(container: ContainerUser) {
        // write user attributes to Users table
        database.write(
            "Users",
            Database.QueryBuilder()
                .put(container.id, "id")
                .put(container.identifier, "identifier")
                .put(container.role.code, "roleId")
                .put(container.isConfirmed, "isConfirmed")
                .put(container.photoFile?.fileName, "photoHash")
                .put(container.photoFile?.pixelWidth, "photoWidth")
                .put(container.photoFile?.pixelHeight, "photoHeight")
                .put(container.getMetadataValue(1), "nameFirst")
                .put(container.getMetadataValue(2), "nameLast")
                .where(container.id, "id")
        )

        // Old relation rows are deleted before rewriting, so entries removed from the container
        // also disappear from the table. An empty map leaves no rows.
        database.delete(
            "UsersMetadatasRelations",
            Database.QueryBuilder()
                .where(container.id, "userId")
        )

        for (metadata in container.metadata)
        {
            // Skipped here and restored by loadUser's fallback, so the value survives a save and a
            // load.
            if (metadata.key == 5 &&
                metadata.value == container.identifier) {
                // skip metadata 5 if it only repeats the identifier, no need to duplicate it
            } else {
                // write all user metadata to UsersMetadatasRelations table
                database.write(
                    "UsersMetadatasRelations",
                    Database.QueryBuilder()
                        .put(container.id, "userId")
                        .put(metadata.key, "metadataId")
                        .put(metadata.value, "value"))
            }
        }

        // Same delete-then-write pattern for answers, keyed by question identifier.
        database.delete(
            "UsersQuestionsRelations",
            Database.QueryBuilder()
                .where(container.id, "userId"))

        for (answer in container.answers)
        {
            // write all user answers to UsersQuestionsRelations table
            database.write(
                "UsersQuestionsRelations",
                Database.QueryBuilder()
                    .put(container.id, "userId")
                    .put(answer.key, "identifierQuestion")
                    .put(answer.value, "value"))
        }
    }

    /**
     * Builds and shows an AlertDialog from resource ids; a null title or message is simply left
     * out. With no buttons, a single OK button is added that only closes the dialog.
     */
    fun showDialog(
        title: Int?,
        message: Int?,
        buttons: SortedMap<Int, DialogInterface.OnClickListener?>?
    ) {
        val dialog = AlertDialog.Builder(context)
        if (title != null) {
            dialog.setTitle(title)
        }
        if (message != null) {
            dialog.setMessage(message)
        }

        if (buttons?.isNotEmpty() == true) {
            // the second button is positive, the third negative, all others neutral
            var pressed = 0
            // A SortedMap iterates by ascending key, so button roles follow the resource ids: with
            // keys a < b < c, a is neutral, b positive and c negative. A fourth key d is set as
            // neutral too.
            for ((key, value) in buttons) {
                when (pressed) {
                    1 -> {
                        dialog.setPositiveButton(key, value)
                    }

                    2 -> {
                        dialog.setNegativeButton(key, value)
                    }

                    else -> {
                        dialog.setNeutralButton(key, value)
                    }
                }
                pressed++
            }
        } else {
            dialog.setPositiveButton(R.string.dialog_button_ok, null)
        }
        dialog.show()
    }

    /**
     * Returns false for a null uri, a failed copy or an activity that can't be started, and true
     * otherwise. With skipAppsLauncher set, nothing is started and true is returned at once.
     */
    fun openUri(uri: Uri?, share: Boolean, skipAppsLauncher: Boolean): Boolean {

        if (uri == null) {
            return false
        }

        if (!skipAppsLauncher) {

            // a file uri is shared through the file provider instead of being opened directly
            val file = try { uri.toFile() } catch (ex: Exception) { null }

            // check if link describes email address which can be handled using other application
            val isMailTo = file == null && uri.scheme?.lowercase() == "mailto"

            // or link opens PSTN call with other application
            val isTel = file == null && uri.scheme?.lowercase() == "tel"

            // The action is chosen in order: mailto and tel use ACTION_SENDTO whatever share says,
            // and otherwise share picks ACTION_SEND over ACTION_VIEW.
            try {
                val message = Intent(
                    when {
                        isMailTo || isTel -> Intent.ACTION_SENDTO
                        else -> when {
                            // share instead of view the uri
                            share -> Intent.ACTION_SEND
                            else -> Intent.ACTION_VIEW
                        }
                    }
                )
                // A file uri is never handed out directly; the copy in AppGlobals.sharesDirectory
                // is exposed through the FileProvider instead.
                if (file != null) {
                    // The file is copied under its own name, so a file with the same name already
                    // in the target directory is replaced or reused, depending on AppGlobals.copyFile.
                    val fileShare = File(AppGlobals.sharesDirectory, file.name)
                    if (!AppGlobals.copyFile(file, fileShare)) {
                        // the file couldn't be copied to the shares directory
                        return false
                    }

                    // Only the listed extensions get a type, built from the extension as written:
                    // "clip.mp4" gives "video/mp4" and "photo.png" gives "image/png".
                    when (file.extension.lowercase()) {
                        "bmp", "gif", "jpg", "png", "apng", "jpeg", "mp4" -> message.type =
                            when (file.extension.lowercase()) {
                                "mp4" -> "video/${file.extension}"
                                else -> "image/${file.extension}"
                            }

                        else -> {
                            // other files are sent without a type
                        }
                    }
                    // The authority is the package name plus ".provider", which must match a
                    // FileProvider authority declared by the app.
                    val contentUri = FileProvider.getUriForFile(
                            context,
                            "${context.applicationContext.packageName}.provider",
                            fileShare)
                    // A share hands the file on as a stream; a view opens it as the intent's data.
                    if (share) message.putExtra(Intent.EXTRA_STREAM, contentUri) else message.setDataAndType(contentUri, message.type)
                    // Lets the receiving app read the content uri without storage access of its
                    // own.
                    message.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    // Non-file uris, including mailto and tel, are passed as the data unchanged.
                    message.setData(uri)
                }

                context.startActivity(message)
            } catch (exVisitWebpage: Exception) {
                // the intent couldn't be started
                return false
            }
        }

        return true
    }

    /**
     * Blank input returns false without calling openUri. Otherwise the link is always opened for
     * viewing, never shared.
     */
    fun openUrl(url: String?, skipAppsLauncher: Boolean): Boolean {
        var uri: Uri? = null
        val urlString = url?.trim()
        if (!StringUtils.trim(urlString).isNullOrEmpty()) {
            try {
                // rebuild the url through java.net.URI so that illegal characters get quoted
                var parsedUrl = URL(url!!)
                uri = Uri.parse(URI(
                    parsedUrl.protocol,
                    parsedUrl.userInfo,
                    parsedUrl.host,
                    parsedUrl.port,
                    parsedUrl.path,
                    parsedUrl.query,
                    parsedUrl.ref)
                    .toString())
            } catch (exVisitUri: Exception) {
                // A malformed url only logs the trace; uri stays null, and the trimmed text is
                // parsed as is below.
                exVisitUri.printStackTrace()
            }

            return openUri(uri ?: Uri.parse(urlString), false, skipAppsLauncher)
        }

        return false
    }

    /**
     * The contains check keeps repeated calls from adding this handler to the response listeners
     * twice.
     */
    open fun register() {
        model.user.addPropertyChangeListener(this)
        val containers = model.responses
        if (!containers.listeners.contains(this)) {
            containers.listeners.add(this)
        }
    }

    /**
     * Removes both listeners that register added, so neither model calls this handler afterwards.
     */
    open fun unregister() {
        model.user.removePropertyChangeListener(this)
        val containers = model.responses
        if (containers.listeners.contains(this)) {
            containers.listeners.remove(this)
        }
    }

    /**
     * Replaces each {metadata_N} with the current user's metadata N. Null and blank text are
     * returned unchanged.
     */
    fun replaceMetadataPlaceholders(text: String?): String? {
        if (StringUtils.trim(text).isNullOrEmpty()) {
            // do nothing if this is an empty string
        } else if (!text.isNullOrEmpty()) {
            val pattern = Pattern.compile("""\{metadata_([0-9]+)\}""")

            var newText: String = text
            // Each pass replaces the next placeholder, e.g. "Hi {metadata_1}" with metadata 1 =
            // "Ann" gives "Hi Ann". The search goes on after the inserted value, so a value is
            // never searched again.
            var from = 0
            while (true) {
                val matcher = pattern.matcher(newText)
                if (matcher.find(from)) {
                    val optionString = matcher.group(1)
                    // Digits too long for an Int fail to parse and become 0, so such placeholders,
                    // like {metadata_0}, are simply removed.
                    val optionObject = optionString?.let { try { it.toInt() } catch (exParse: Exception) { 0 } } ?: 0
                    val rest = newText.length - matcher.end()
                    newText = newText.replaceRange(
                        matcher.start(), matcher.end(),
                        if (optionObject <= 0) {
                            ""
                        } else {
                            // A metadata index the user has no value for is also replaced by an
                            // empty string.
                            model.user.getMetadataValue(optionObject) ?: ""
                        })
                    // The offset is counted from the end. For "Hi {metadata_1}!" the match ends at
                    // 15, leaving rest 1; after "Ann" is inserted, "Hi Ann!" has length 7, so the
                    // search resumes at 6.
                    from = newText.length - rest
                } else {
                    // nothing else can be found in the matching string
                    break
                }
            }

            return newText
        }

        return text
    }

    /**
     * Navigation requests are ignored by default.
     */
    override fun navigate(navigation: Container) {
    }

    /**
     * Accepts every command by default, whatever the response or threading flag.
     */
    override fun accept(command: Command, response: Any?, singleThread: Boolean): Boolean {
        return true
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        // Only events from the current user object count, and among them only "isAuthenticated".
        // That event goes through the same verified check as onResume.
        if (event?.source === model.user)
        {
            when (event?.propertyName) {
                "isAuthenticated" -> {
                    refreshIfAuthenticated()
                }
            }
        }
    }

    /**
     * Explicit getter for Java callers, returning the constructor's context.
     */
    fun getContext(): Context {
        return context
    }
}
