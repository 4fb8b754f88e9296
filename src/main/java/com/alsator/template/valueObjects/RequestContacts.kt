package com.alsator.template.valueObjects

import ftcore.FTResponse

/** Fetches contacts, or sends contact requests ("RequestContact"). */
class RequestContacts : RequestBase() {

    class ResponseContact : FTResponse()

    class ResponseContacts : FTResponse()
}
