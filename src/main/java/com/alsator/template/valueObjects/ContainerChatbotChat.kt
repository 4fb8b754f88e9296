package com.alsator.template.valueObjects

/**
 * Links a chat id to a user, a chatbot conversation and insertion-ordered members.
 */
class ContainerChatbotChat : ContainerChat() {

    var chatId: String? = null
    var user: ContainerUser? = null
    var conversation: ContainerChatbot.Conversation? = null
    var members: LinkedHashSet<Any> = linkedSetOf()

}
