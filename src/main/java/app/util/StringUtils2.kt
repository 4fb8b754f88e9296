package app.util

/** File name checks. */
object StringUtils2 {

    fun isPng(path: String): Boolean = path.endsWith(".png") || path.contains(".png.")
}
