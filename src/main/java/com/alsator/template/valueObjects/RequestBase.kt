package com.alsator.template.valueObjects

import app.json.Message
import ftcore.FTResponse

/** A request to the server; [response] is set when its answer arrives. */
open class RequestBase : Message() {

    var response: FTResponse? = null

    /** Local identifier (not sent). */
    var identifier: String? = null
}
