package com.alsator.template.valueObjects

import core.Container

class Navigation : Container() {

    var current: Container? = null
    var routes: LinkedHashMap<Any,Any> = linkedMapOf()
    /**
     * history is ordered; current is held separately and may be null.
     */
    var history: MutableList<Container> = mutableListOf()

}
