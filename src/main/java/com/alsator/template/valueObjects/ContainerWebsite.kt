package com.alsator.template.valueObjects

import app.container.Container

/** A web page: shown from url, or from content (HTML) when set; openExternally hands it to the browser. */
class ContainerWebsite : Container() {

    var url: String? = null
    var content: String? = null
    var isPersonalized: Boolean = false
    var openExternally: Boolean = false
}
