package com.alsator.template.valueObjects

import app.container.Container

/**
 * One language of the project; its children are the content in that language.
 */
class ContainerLanguage : Container() {

    var photobooth: ContainerPhotobooth? = null
    var chatbot: ContainerChatbot? = null
    /** The two-letter language code. */
    val code: String? get() = getAttribute("TwoDigitISOCode")
}
