package com.alsator.template.valueObjects

import app.command.Command

/** One bubble of a chatbot chat: a bot message, an answer option or the user's reply. */
class ContainerChatbotMessage : ContainerMessage() {

    var isFromBot: Boolean = false
    var isFromUser: Boolean = false
    /** Set on answer-option bubbles. */
    var answer: ContainerChatbot.Answer? = null
    var answerCommand: Command? = null
    var continueCommand: Command? = null
}
