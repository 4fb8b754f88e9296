package com.alsator.template.valueObjects

import ftcore.FTResponse

/** Fetches messages, or sends one [message] ("RequestMessage"). */
class RequestMessages : RequestBase() {

    var message: Any?
        get() = getValue("Message")
        set(value) = setValue(value, "Message")

    class ResponseMessage : FTResponse()

    class ResponseMessages : FTResponse()
}
