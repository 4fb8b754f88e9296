package androidx.fragment.app

/** Enum helper kept under its shrunk name: b gives the ordinal of a 1-based enum code. */
object e0_2 {
    @JvmStatic
    fun b(code: Int): Int = code - 1
}
