package com.alsator.template.valueObjects

import ftcore.FTResponse

/** The project package: its Timestamp, or with IsFileRequest its data.zip downloaded into targetFile. */
class RequestContent : RequestFile() {

    class ResponseContent : FTResponse()
}
