// Stand-in for the events backend: what the service stand-in holds (read from its data folder, and what users send).
package service

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** A user of the service; [password] null means the user cannot log in (speakers, the chatbot). */
class User(
    val id: Int,
    val identifier: String,
    val password: String?,
    val roleId: Int,
    var isConfirmed: Boolean,
    val metadata: MutableMap<Int, String>,
    val answers: MutableMap<String, String>,
    /** "hash.extension" of the profile photo. */
    var photo: String?,
    val projects: List<Int>,
    /** Seconds; attendee lists send the users changed after a client's timestamp. */
    var modifiedOn: Double,
)

/** A project with its content folder (project.xml, system.xml, data.xml, files/, pictures/). */
class Project(
    val id: Int,
    val identifier: String,
    val values: Map<String, Any?>,
    val metadatas: List<Map<String, Any?>>,
    val questions: List<Map<String, Any?>>,
    val dir: File,
) {
    val contentFiles get() = listOf("project.xml", "system.xml", "data.xml").map { File(dir, it) }.filter { it.exists() }

    /** Changes whenever a content file is rewritten. */
    val timestamp: String get() = contentFiles.maxOf { it.lastModified() }.toString()

    fun zip(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for (file in contentFiles) {
                zip.putNextEntry(ZipEntry(file.name))
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }
}

/** A stored file, named "hash.extension" on the wire. */
class Resource(val hash: String, val extension: String, val bytes: ByteArray, val ownerId: Int?, val takenOn: Double) {
    val name get() = if (extension.isEmpty()) hash else "$hash.$extension"

    private val image by lazy { try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null } }

    /** The wire form (class FTResponseResource). */
    fun toMessage(): MutableMap<String, Any?> = linkedMapOf<String, Any?>(
        "ClassName" to "FTResponseResource",
        "Hash" to hash, "Extension" to extension, "Size" to bytes.size,
        "PixelWidth" to image?.width, "PixelHeight" to image?.height, "TakenOn" to takenOn,
    ).filterValues { it != null }.toMutableMap()

    companion object {
        fun of(bytes: ByteArray, fileName: String, ownerId: Int?, takenOn: Double): Resource {
            val hash = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
            return Resource(hash, fileName.substringAfterLast('.', "").lowercase(), bytes, ownerId, takenOn)
        }

        /** A file of the data folder keeps its own name: hash = name without extension. */
        fun of(file: File) = Resource(file.nameWithoutExtension, file.extension, file.readBytes(), null, file.lastModified() / 1000.0)
    }
}

/** Reads users.json and projects.json of a data folder; the projects' content lies in projects/<Id>/. */
class ServiceData(val dir: File) {
    val users = LinkedHashMap<Int, User>()
    val projects = LinkedHashMap<Int, Project>()

    init {
        val now = System.currentTimeMillis() / 1000.0
        for (u in list(Json.parse(File(dir, "users.json").readText()))) {
            u as Map<*, *>
            val user = User(
                id = int(u["Id"])!!,
                identifier = u["Identifier"] as String,
                password = u["Password"] as? String,
                roleId = int(u["RoleId"]) ?: 0,
                isConfirmed = u["IsConfirmed"] == true,
                metadata = (u["Metadatas"] as? Map<*, *> ?: emptyMap<Any, Any>()).entries
                    .associate { (it.key as String).toInt() to it.value.toString() }.toMutableMap(),
                answers = (u["Answers"] as? Map<*, *> ?: emptyMap<Any, Any>()).entries
                    .associate { it.key as String to it.value.toString() }.toMutableMap(),
                photo = u["Photo"] as? String,
                projects = list(u["Projects"]).map { int(it)!! },
                modifiedOn = now,
            )
            users[user.id] = user
        }
        for (p in list(Json.parse(File(dir, "projects.json").readText()))) {
            p as Map<*, *>
            val id = int(p["Id"])!!
            val values = LinkedHashMap<String, Any?>()
            for (key in listOf("Id", "Identifier", "Name", "Location", "Settings")) values[key] = p[key]
            for (key in listOf("StartsOn", "EndsOn")) values[key] = (p[key] as? String)?.let { seconds(it) }
            @Suppress("UNCHECKED_CAST")
            projects[id] = Project(id, p["Identifier"] as String, values,
                list(p["Metadatas"]) as List<Map<String, Any?>>, list(p["Questions"]) as List<Map<String, Any?>>,
                File(dir, "projects/$id"))
        }
    }

    /** A content file (in files/ or pictures/ of a project) by "hash.extension" or by hash alone. */
    fun contentFile(name: String): File? = projects.values
        .flatMap { p -> listOf("files", "pictures").flatMap { File(p.dir, it).listFiles()?.toList() ?: emptyList() } }
        .firstOrNull { it.name == name || it.nameWithoutExtension == name }

    companion object {
        fun list(value: Any?): List<Any?> = value as? List<*> ?: emptyList<Any?>()

        fun int(value: Any?): Int? = (value as? Number)?.toInt() ?: (value as? String)?.toIntOrNull()

        /** "yyyy-MM-dd HH:mm" (UTC) as seconds. */
        fun seconds(text: String): Double = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text).time / 1000.0
    }
}
