package com.alsator.template.valueObjects

import ftcore.FTResponse

/** Fetches the agenda ("RequestEvents"), or sends one Event change ("RequestEvent"). */
class RequestSessions : RequestBase() {

    class ResponseSession : FTResponse()

    class ResponseSessions : FTResponse()
}
