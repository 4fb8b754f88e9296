package app.widget

/** Edge insets in pixels, in the order top, left, bottom, right. */
data class Insets2(var top: Int = 0, var left: Int = 0, var bottom: Int = 0, var right: Int = 0)
