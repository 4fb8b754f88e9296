/*
 * Maps two theme colors to codes 6 and 7, with a lookup map built once.
 */
package app.model

enum class ThemeColor(val code: Int) {
    Color1(6),
    Color2(7);

    companion object {
        // fast lookup
        val byCode: LinkedHashMap<Int, ThemeColor> = LinkedHashMap<Int, ThemeColor>().also {
            for (themeColor in values()) it[themeColor.code] = themeColor
        }
    }
}
