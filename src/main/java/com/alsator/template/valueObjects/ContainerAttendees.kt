package com.alsator.template.valueObjects

/** The attendee list ("Users"): sortMode 1 sorts by first name, 2 by last name; searchText filters. */
open class ContainerAttendees : ContainerList() {

    var sortMode: Int = 2
    var searchText: String? = null
}
