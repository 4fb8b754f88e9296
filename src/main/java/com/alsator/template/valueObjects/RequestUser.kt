/*
 * Keeps user in the message's value store under "User", and nests the FTResponse subclasses that
 * type the server's answers.
 */
package com.alsator.template.valueObjects

import ftcore.FTResponse
import ftcore.valueObjects.FTResponseResource

/** Fetches the user, or updates it when [user] is set ("RequestUserUpdate"). */
class RequestUser : RequestBase() {

    var user: Any?
        get() = getValue("User")
        set(value) = setValue(value, "User")

    class ResponseUser : FTResponse() {
        // Null when Photo is absent or is not a resource.
        fun photo(): FTResponseResource? = getObject("Photo") as? FTResponseResource
    }

    class ResponseProject : FTResponse()

    class ResponseMetadata : FTResponse()

    class ResponseQuestion : FTResponse()

    class ResponseQuestionAnswer : FTResponse()
}
