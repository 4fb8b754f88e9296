package com.alsator.template.valueObjects

import app.container.Container

/** A text block from the "Text" attribute; style 2 is a headline, 1 body text. */
class ContainerText : Container() {

    var style: Int = 1
}
