package com.alsator.template.valueObjects

import app.container.Container

/**
 * A link in the project: type tells what it opens (1 plain, 2 logout, 3 home, ... 16 chatbot,
 * 17 the target container).
 */
open class ContainerLink : Container() {

    var type: Int = 0
    /** The parser's name for type. */
    var targetType: Int
        get() = type
        set(value) { type = value }
    var target: Container? = null
    var url: String? = null
}
