package com.alsator.template.valueObjects

import ftcore.FTResponse

/** Fetches likes, or sends one Like ("RequestLike"). */
class RequestLikes : RequestBase() {

    /** The LikesSyncs row this request sends (not sent). */
    var identifierSync: String? = null

    class ResponseLike : FTResponse()

    class ResponseLikes : FTResponse()
}
