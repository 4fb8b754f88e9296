package app.util

/** Enum helper: ordinal gives the ordinal of a 1-based enum code. */
object EnumUtils {
    @JvmStatic
    fun ordinal(code: Int): Int = code - 1
}
