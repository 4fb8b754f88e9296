package com.alsator.template.valueObjects

import ftcore.FTResponse

/** The project's users changed since Timestamp, sent as "RequestUsers". */
class RequestAttendees : RequestBase() {

    class ResponseAttendees : FTResponse()
}
