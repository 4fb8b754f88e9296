/*
 * Models a user's identity, flags, profile metadata keyed by field code, answers keyed by question
 * identifier and photo description. update rebuilds this state from a server ResponseUser, and
 * copyFrom takes it from another user. update fills the maps through putMetadata and putAnswer,
 * which trim values and drop blank ones; metadata writes and isVerified changes notify observers.
 */
package com.alsator.template.valueObjects

import app.util.StringUtils
import app.command.Command
import app.model.ProfileFields
import app.container.Container

open class ContainerUser : Container() {

    var avatar: Command? = null
    var banner: Command? = null
    var isConfirmed: Boolean = false
    /** A user is named by its id (a speaker's UserId attribute). */
    override var userId: String?
        get() = id?.toString()
        set(value) { id = value?.toIntOrNull() }
    var photoFile: ContainerFile? = null
    var isVerified: Boolean = false
        set(value) {
            // The previous value is kept so the event carries both old and new.
            val old = field
            field = value
            firePropertyChange(old, value, "isAuthenticated")
        }

    var state: ProfileFields.OnboardingStep = ProfileFields.OnboardingStep.Unknown
    var role: ProfileFields.ContainerKind = ProfileFields.ContainerKind.Unknown
    var metadata: MutableMap<Int,String> = mutableMapOf()
    var answers: MutableMap<String,String> = mutableMapOf()
    var tags: ArrayList<Any> = arrayListOf()
    var sessions: ArrayList<Any> = arrayListOf()
    /** The labels of the metadata fields shown for this user, and the profile questions. */
    val metadatas: MutableList<IdentifiedName> = mutableListOf()
    val questions: MutableList<QuestionDefinition> = mutableListOf()

    /**
     * Takes identity, role, confirmation and both maps from another user; the maps are shared by
     * reference, so update's clear() on either user empties both. The photo becomes a new
     * ContainerFile with only name and pixel size, state 3.
     */
    fun copyFrom(user: ContainerUser) {
        id = user.id
        identifier = user.identifier
        role = user.role
        isConfirmed = user.isConfirmed
        metadata = user.metadata
        answers = user.answers
        photoFile = null
        user.photoFile?.let { f ->
            photoFile = ContainerFile().apply {
                fileState = 3
                fileName = f.fileName
                pixelWidth = f.pixelWidth
                pixelHeight = f.pixelHeight
            }
        }
    }

    fun update(user: RequestUser.ResponseUser) {
        id = user.getInt("Id")
        identifier = user.getString("Identifier")
        // When fromCode yields null, role becomes Unknown instead of keeping its old value.
        role = ProfileFields.ContainerKind.ContainerKindLookup.fromCode(user.getInt("RoleId")) ?: ProfileFields.ContainerKind.Unknown
        isConfirmed = user.getBoolean("IsConfirmed")

        // Cleared first, so a response without Metadatas leaves the map empty.
        metadata.clear()

        (user.getObject("Metadatas") as? List<*>)?.let {
            for (m in it) {
                (m as? RequestUser.ResponseMetadata)?.let {
                    // Entries that are not ResponseMetadata are skipped, a null Id throws at !!,
                    // and each put fires its own event, so five entries fire five times.
                    putMetadata(it.getInt("Id")!!, it.getString("Value"))
                }
            }
        }

        answers.clear()

        (user.getObject("Questions") as? List<*>)?.let {
            for (m in it) {
                (m as? RequestUser.ResponseQuestion)?.let {
                    // A null Identifier throws at !!; putAnswer fires no event.
                    putAnswer(it.getString("Identifier")!!, it.getString("Answer"))
                }
            }
        }

        photoFile = null

        user.photo()?.let { f ->
            photoFile = ContainerFile().apply {
                fileState = 3

                // Joins hash and extension with a dot
                var builder: StringBuilder? = null
                // Blank parts are skipped: Hash "a1" with Extension "jpg" gives "a1.jpg", only
                // Hash gives "a1", and both blank leave fileName null.
                for (part in arrayOf(f.getString("Hash"), f.getString("Extension"))) {
                    if (!StringUtils.isBlank(part)) {
                        if (builder == null)
                            builder = StringBuilder()
                        if (builder.isNotEmpty())
                            builder.append(".")
                        builder.append(part)
                    }
                }
                fileName = builder?.toString()

                pixelWidth = f.getInt("PixelWidth")
                pixelHeight = f.getInt("PixelHeight")
            }
        }
    }

    class IdentifiedName(val id: Int, val name: String)

    fun getMetadataValue(id: Int): String? =  metadata[id]
    fun getMetadataValueFor(field: ProfileFields.ProfileField): String? = getMetadataValue(field.code)

    fun putMetadata(id: Int, value: String?) {
        // A null or blank value removes the entry, e.g. "  " drops it and " red " stores "red";
        // the event fires either way.
        if (StringUtils.trim(value).isNullOrEmpty())
            metadata -= id
        else
            metadata[id] = value?.trim()!!
        // ProjectPresenter reloads the content when the categories (metadata 9) change.
        firePropertyChange(null, null, "metadatas")
    }

    fun putMetadataFor(field: ProfileFields.ProfileField, value: String?) {
        putMetadata(field.code, value)
    }

    fun getAnswer(question: String): String? = answers[question]

    fun putAnswer(question: String, value: String?) {
        if (StringUtils.trim(value).isNullOrEmpty())
            answers -= question
        else
            answers[question] = value?.trim()!!
    }

    class Option {
        var value: String? = null
        var label: String = ""
    }

    class QuestionDefinition {
        var identifier: String? = null
        var isRequired: Boolean = false
        var text: String = ""
        var type: QuestionType = QuestionType.Unknown
        var options: ArrayList<Option> = arrayListOf()
    }

    enum class QuestionType(val code: Int) {
        Unknown(0),
        SelectSingle(1),
        SelectMulti(2),
        Input(3);

        companion object {
            /**
             * Built from values() in declaration order, e.g. byCode[2] is SelectMulti; an unknown
             * code gives null.
             */
            val byCode: LinkedHashMap<Int,QuestionType> =
                values().associateByTo(linkedMapOf(), QuestionType::code)
        }
    }
}
