/*
 * Asks for the project's pictures and types the answer as ResponsePictures.
 */
package com.alsator.template.valueObjects

import ftcore.FTResponse

/** The project's pictures. */
class RequestPictures : RequestBase() {

    class ResponsePictures : FTResponse()
}
