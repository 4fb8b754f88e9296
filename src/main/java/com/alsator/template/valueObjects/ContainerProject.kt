/*
 * Holds a project's name, location, dates and theme settings, refreshed by update from a server
 * response, and its local folder.
 */
package com.alsator.template.valueObjects

import app.data.AppGlobals
import app.model.ThemeColor
import java.io.File
import java.util.Date
import app.container.Container

class ContainerProject : Container() {

    var name: String? = null
    var location: String? = null
    var startDate: Date? = null
    var endDate: Date? = null
    var settings: MutableMap<ThemeColor,String> = mutableMapOf()

    fun update(project: RequestUser.ResponseProject) {
        id = project.getInt("Id")
        identifier = project.getString("Identifier")
        name = project.getString("Name")
        location = project.getString("Location")
        // StartsOn and EndsOn are seconds, scaled to Date milliseconds, e.g. 1.5 becomes 1500 ms.
        startDate = if (project.getDouble("StartsOn") != null) Date((project.getDouble("StartsOn")!! * 1000).toLong()) else null
        endDate = if (project.getDouble("EndsOn") != null) Date((project.getDouble("EndsOn")!! * 1000).toLong()) else null

        settings.clear()
        (project.getObject("Settings") as? Map<*, *>)?.let {
            for ((key, value) in it) {
                if (value is String)
                    // Keys are numeric strings matched to ThemeColor codes; unknown codes and
                    // non-String values are skipped, and a non-numeric key throws
                    // NumberFormatException.
                    ThemeColor.byCode[(key as String).toInt()]?.let {
                        settings[it] = value
                    }
            }
        }
    }

    /**
     * Recomputed on each access; id 42 gives projectsDirectory/42, and a null id falls back to
     * folder 0.
     */
    val projectDirectory: File get() = File(AppGlobals.projectsDirectory, id?.toString() ?: "0")
}
