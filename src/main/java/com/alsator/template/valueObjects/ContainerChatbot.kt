/*
 * Models chatbot conversations as a tree: the bot lists conversations, each conversation lists
 * messages, each message lists typed answers, and messages and answers keep back-references to
 * their parent.
 */
package com.alsator.template.valueObjects

import time.TimeSpan
import app.container.Container

class ContainerChatbot : Container() {

    class Answer(val type: Int) : ContainerLink() {
        var message: Message? = null
    }

    class Message : ContainerLink() {
        var conversation: Conversation? = null
        var answers: ArrayList<Answer> = arrayListOf()
    }

    class Conversation : Container() {
        var start: TimeSpan? = null
        var end: TimeSpan? = null
        var isStarted: Boolean = false
        var isFinished: Boolean = false
        var messages: ArrayList<Message> = arrayListOf()
    }

    var conversations: ArrayList<Conversation> = arrayListOf()
}
