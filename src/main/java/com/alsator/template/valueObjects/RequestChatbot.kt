package com.alsator.template.valueObjects

import ftcore.FTResponse

/** Fetches chatbot sessions, or sends Sessions and Answers ("RequestChatbotUpdate"). */
class RequestChatbot : RequestBase() {

    class ResponseChatbotSession : FTResponse() {
        /** The ChatbotSessionsSyncs row (not sent). */
        var syncIdentifier: String? = null
    }

    class ResponseChatbot : FTResponse()

    class ResponseChatbotAnswer : FTResponse() {
        /** The ChatbotAnswersSyncs row (not sent). */
        var syncIdentifier: String? = null
    }
}
