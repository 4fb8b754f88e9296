package com.alsator.template.valueObjects

import app.container.Container

class Navigation : Container() {

    var current: Container? = null
    var routes: LinkedHashMap<Any,Any> = linkedMapOf()
    /**
     * history is ordered; current is held separately and may be null.
     */
    var history: MutableList<Container> = mutableListOf()

    /** Tells whoever handles tab taps which tab was chosen. */
    interface TabObserver {
        fun setTabSelected(tab: Container, animated: Boolean)
    }

    var tabs: MutableList<Container> = mutableListOf()
    var selectedTab: Container? = null
    /** Badge text per tab; a change fires "tabsBadges". */
    var tabsBadges: MutableMap<Container, Any?> = mutableMapOf()
    var observer: TabObserver? = null

}
