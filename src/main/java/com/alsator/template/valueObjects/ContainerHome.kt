package com.alsator.template.valueObjects

import app.container.Container

/** The home screen: the chosen language's top-level containers. */
class ContainerHome : Container() {

    var homeType: Int = 0
    /** The language the containers were taken from; null until filled. */
    var language: ContainerLanguage? = null
    var languageCode: String? = null
    var containers: List<Container> = emptyList()

    fun updateLanguage(code: String?) {
        val old = languageCode
        languageCode = code
        firePropertyChange(old, code, "language")
    }
}
