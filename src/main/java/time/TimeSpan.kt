package time

import java.util.Date

/**
 * A point in time; hasTime is false when only the day is known.
 */
data class TimeSpan(val date: Date, val hasTime: Boolean)
