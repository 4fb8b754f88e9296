package app.util

import com.alsator.template.valueObjects.ContainerProject
import java.text.DateFormat

internal object ProjectDates {

    /**
     * Formats the project's start and end dates as a range
     */
    @JvmStatic
    fun range(project: ContainerProject): String? {

        // Format the start and end dates separately.
        var start: String? = null
        var end: String? = null
        if (project.startDate != null) {
            // Default locale and default date style.
            val formatter: DateFormat = DateFormat.getDateInstance()
            start = formatter.format(project.startDate!!)
        }
        if (project.endDate != null) {
            val formatter: DateFormat = DateFormat.getDateInstance()
            end = formatter.format(project.endDate!!)
        }

        // Merge the range, skipping missing dates
        var builder: StringBuilder? = null
        // Both dates give start, " - ", end; one date gives just that date; neither gives null.
        for (next: String? in arrayOf(start, end)) {
            // Blank strings are skipped like null ones.
            if (!StringUtils.isBlank(next)) {

                // Add the separator
                if (builder == null)
                    builder = StringBuilder()
                // The builder is empty before the first date, so the separator only goes between
                // two dates.
                if (builder.isNotEmpty())
                    builder.append(" - ")

                // Add the date
                builder.append(next)
            }
        }

        // Return the joined range
        return builder?.toString()
    }
}
