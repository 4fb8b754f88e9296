package app.util

import java.util.Date

/** Orders two dates, earlier first. */
fun compareDates(a: Date, b: Date): Int = a.compareTo(b)
