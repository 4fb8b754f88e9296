package com.alsator.template.valueObjects

import app.container.Container

/**
 * A link in the project: targetType tells what it opens (1 plain, 2 logout, 3 home, ... 16 chatbot,
 * 17 the target container).
 */
open class ContainerLink : Container() {

    var targetType: Int = 0
    var target: Container? = null
    var url: String? = null
}
