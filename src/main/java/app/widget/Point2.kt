package app.widget

/** A point in pixels. */
data class Point2(var x: Int = 0, var y: Int = 0)
