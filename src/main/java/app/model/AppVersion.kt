package app.model

/**
 * A dotted version number such as "1.0.3.3"; missing trailing parts count as 0.
 */
class AppVersion(val parts: List<Int>) : Comparable<AppVersion> {

    override fun compareTo(other: AppVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val result = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (result != 0) return result
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is AppVersion && compareTo(other) == 0

    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = parts.joinToString(".")

    companion object {
        /** Null for a null, blank or non-numeric text. */
        @JvmStatic
        fun parse(text: String?): AppVersion? {
            val parts = text?.trim()?.takeIf { it.isNotEmpty() }?.split(".") ?: return null
            return AppVersion(parts.map { it.toIntOrNull() ?: return null })
        }
    }
}
