/*
 * Queues local chatbot sessions and answers for upload and drives scripted chatbot chats on
 * screen. onRefresh gathers every row in the two sync tables into one RequestChatbot on
 * model.requests. onItemAdded takes the matching response from model.responses, deletes the sync
 * rows it carried, stores sessions the server sent, and queues a new request if more sync rows
 * appeared meanwhile. Chats are opened through executeCommand, which picks an open conversation
 * and pushes a ContainerChatbotChat; advanceChat then appends bubbles step by step by replaying
 * stored answers, and accept records a tapped or typed answer before advancing again. Commands
 * created in initItem are cleared in releaseItem.
 */
package app.controller

import android.content.ContentValues
import android.content.Context

import app.util.StringUtils

import com.alsator.template.valueObjects.ContainerChat
import com.alsator.template.valueObjects.ContainerChatbot
import com.alsator.template.valueObjects.ContainerChatbotChat
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestChatbot

import java.util.Date

import app.command.Command
import app.data.AppState
import app.data.Database
import app.container.Container
import app.container.ContainerList2
import app.model.ProfileFields

class ChatbotSyncManager(state: AppState, database: Database, context: Context, dataSource: DataSource) : BaseHandler(state, database, context, dataSource) {
    override fun onRefresh() {
        // Only one chatbot request may be pending. Rows added while it is in flight are picked up
        // by the re-check at the end of onItemAdded, not by a second request.
        if (model.requests.firstOrNull { it is RequestChatbot } != null) {
            return
        }

        // The request is queued even when both sync tables are empty, and it then carries neither
        // Sessions nor Answers.
        val request = RequestChatbot()

        val sessionSyncs = database.query("ChatbotSessionsSyncs", null)
        if (sessionSyncs.isNotEmpty()) {
            val sessions = ArrayList<RequestChatbot.ResponseChatbotSession>()

            for (sync in sessionSyncs) {
                // The sync row only names a session. The session row supplies the current field
                // values, so a session closed after its first sync is sent with its updated
                // endedOn.
                val values = database.queryOne("ChatbotSessions", Database.QueryBuilder().apply { where(sync.get("identifierSession") as? String, "identifier") })!!

                val session = RequestChatbot.ResponseChatbotSession()
                sessions += session

                // The sync identifier travels with the session so that the response handler can
                // delete exactly this sync row once the server accepts it.
                session.syncIdentifier = sync.getAsString("identifierSync")

                session.setValue(model.project.id, "ProjectId")
                session.setValue(model.user.id, "UserId")
                session.setValue(values.getAsString("identifier"), "Identifier")
                session.setValue(values.getAsString("identifierConversation"), "IdentifierConversation")
                session.setValue(values.getAsDouble("startedOn"), "StartedOn")
                session.setValue(values.getAsDouble("endedOn"), "EndedOn")
            }

            request.setValue(sessions, "Sessions")
        }

        val answerSyncs = database.query("ChatbotAnswersSyncs", null)
        if (answerSyncs.isNotEmpty()) {
            // Answers are grouped by session identifier. LinkedHashMap keeps the sessions in the
            // order in which their first answer sync row was read.
            val answers = LinkedHashMap<String, MutableList<RequestChatbot.ResponseChatbotAnswer>>()

            for (sync in answerSyncs) {
                val values = database.queryOne("ChatbotAnswers", Database.QueryBuilder().apply { where(sync.getAsString("identifierAnswer"), "identifier") })!!

                val sessionAnswers = answers.getOrPut(values.getAsString("identifierSession")) { ArrayList() }

                val answer = RequestChatbot.ResponseChatbotAnswer()
                sessionAnswers += answer

                answer.syncIdentifier = sync.getAsString("identifierSync")

                answer.setValue(values.getAsString("identifierMessage"), "IdentifierMessage")
                answer.setValue(values.getAsString("identifierAnswer"), "IdentifierAnswer")
                answer.setValue(values.getAsString("value"), "Value")
            }

            request.setValue(answers, "Answers")
        }

        model.requests.add(request)
    }

    override fun onItemAdded(collection: ContainerList2<RequestBase>, element: RequestBase) {
        if (collection !== model.responses) {
            return
        }

        if (element is RequestChatbot) {
            // The response is consumed here, so it leaves model.responses before any status check.
            // A failed response leaves all sync rows in place for the next onRefresh.
            collection.remove(element)

            // A missing response gives a null status, which also counts as failure and returns
            // early.
            if (element.response?.status != 0) {
                return
            }

            // These are the sessions and answers this request sent, read back from the request
            // itself, so only rows that were part of this upload are deleted.
            val sessions = element.getValue("Sessions") as? List<*>
            if (sessions != null) {
                for (session in sessions) {
                    session as RequestChatbot.ResponseChatbotSession

                    database.delete("ChatbotSessionsSyncs", Database.QueryBuilder().apply { where(session.syncIdentifier, "identifierSync") })
                }
            }

            val answers = element.getValue("Answers") as? Map<*, *>
            if (answers != null) {
                for (session in answers) {
                    val answerList = session.value as List<*>

                    for (answer in answerList) {
                        answer as RequestChatbot.ResponseChatbotAnswer

                        database.delete("ChatbotAnswersSyncs", Database.QueryBuilder().apply { where(answer.syncIdentifier, "identifierSync") })
                    }
                }
            }

            val response = element.response
            if (response is RequestChatbot.ResponseChatbot) {
                val receivedSessions = response.getValue("Sessions") as? List<*>
                if (receivedSessions != null) {
                    for (session in receivedSessions) {
                        session as RequestChatbot.ResponseChatbotSession

                        // Sessions already stored locally keep their stored values. Only unknown
                        // identifiers are inserted.
                        if (database.count("ChatbotSessions", Database.QueryBuilder().apply { where(session.getString("Identifier"), "identifier") }) > 0) {
                            continue
                        }

                        database.insert("ChatbotSessions", Database.QueryBuilder().apply {
                            put(session.getString("Identifier"), "identifier")
                            put(session.getString("IdentifierConversation"), "identifierConversation")
                            // Missing start or end times are stored as 0.
                            put(session.getDouble("StartedOn") ?: 0, "startedOn")
                            put(session.getDouble("EndedOn") ?: 0, "endedOn")
                        })
                    }
                }
            }

            // Sync rows written while the request was in flight, for example by accept or
            // closeSession, are still present, so a follow-up request is queued at once.
            if (database.count("ChatbotSessionsSyncs", null) > 0 || database.count("ChatbotAnswersSyncs", null) > 0) {
                onRefresh()
            }
        }
    }

    fun closeSession(chat: ContainerChatbotChat) {
        // Without a chatId there is no session key, so nothing is written and onRefresh is skipped
        // too.
        val chatId = chat.chatId ?: return

        val values = database.queryOne("ChatbotSessions", Database.QueryBuilder().apply { where(chatId, "identifier") })
        if (values != null) {
            database.insert("ChatbotSessions", Database.QueryBuilder().apply {
                putAll(values)
                // Times are stored as seconds since the epoch with a fractional part:
                // 1700000000123 ms becomes 1700000000.123.
                put(Date().time / 1E3, "endedOn")
                where(chat.chatId, "identifier")
            })
            // Each new sync row gets its own generated identifier, so one session can have several
            // pending sync rows, and onRefresh then sends it once per row.
            database.insert("ChatbotSessionsSyncs", Database.QueryBuilder().apply {
                put(generateUuid(), "identifierSync")
                put(chat.chatId, "identifierSession")
                where(chat.chatId, "identifierSession")
            })
        }

        // This runs even when no session row exists, and it still queues a request if none is
        // pending.
        onRefresh()
    }

    /**
     * A conversation is open while now lies between its optional start and end dates. A
     * conversation whose isStarted flag is false is also refused once any local session references
     * it, so it can run at most once on this device.
     */
    fun isConversationOpen(conversation: ContainerChatbot.Conversation): Boolean {
        val now = Date()

        val start = conversation.start
        if (start != null && start.date > now) {
            return false
        }

        val end = conversation.end
        if (end != null && end.date < now) {
            return false
        }

        if (!conversation.isStarted) {
            return database.count("ChatbotSessions", Database.QueryBuilder().apply { where(conversation.identifier, "identifierConversation") }) <= 0
        }

        return true
    }

    fun advanceChat(chat: ContainerChatbotChat) {
        // Only the chat on top of the navigation stack is advanced. A call for any other chat does
        // nothing.
        if (model.stack.peek() !== chat) {
            return
        }

        val conversation = chat.conversation ?: return

        val messages = conversation.messages
        if (messages.isEmpty()) {
            return
        }

        // This maps each message identifier to its stored answer row. If a message was answered
        // more than once in this session, the last row read wins.
        val allAnswers = LinkedHashMap<String, ContentValues>()

        val answers = database.query("ChatbotAnswers", Database.QueryBuilder().apply { where(chat.chatId, "identifierSession") })
        for (answer in answers) {
            allAnswers[answer.getAsString("identifierMessage")] = answer
        }

        // The walk starts at the first message and follows link targets. chat.members holds every
        // identifier already shown, so the loop skips what the user has seen and stops at the
        // first unseen item.
        var message: ContainerChatbot.Message = messages.first()
        var current: ContainerLink = message

        // Each pass of the loop either emits new items and returns, or moves current to the next
        // link. So one call adds one bot or attachment bubble, one set of option bubbles, or one
        // user reply followed by a recursive advance.
        while (current.identifier.orEmpty() in chat.members) {
            // check for attachments
            if (current.file?.fileName != null) {
                // The attachment key joins the link identifier and the file name, so each
                // attachment is shown once, before the walk moves past its message.
                if ("${current.identifier}${current.file!!.fileName!!}" !in chat.members) {
                    chat.members.add("${current.identifier}${current.file!!.fileName!!}")

                    val attachment = ContainerChatbotMessage()
                    attachment.sender = chat.user
                    attachment.file = current.file
                    attachment.isFromBot = true
                    chat.containers = chat.containers + dataSource.createItem(attachment)
                    chat.firePropertyChange(null, null, "containers")
                    return
                }
            }

            // This uses message, the last Message reached, even when current has moved on to an
            // answer link.
            if (message.answers.isNotEmpty()) {
                val answer = allAnswers[current.identifier]
                if (answer != null) {
                    val identifierAnswer = answer.getAsString("identifierAnswer")
                    val selectedAnswer = message.answers.firstOrNull { it.identifier == identifierAnswer }
                    // A stored answer that no longer matches any option of the message ends the
                    // session instead of guessing a path.
                    if (selectedAnswer == null) {
                        closeSession(chat)
                        return
                    }
                    // From here current is the chosen answer link, so its target decides where the
                    // walk continues.
                    current = selectedAnswer

                    // The answer identifier in chat.members marks that the user's reply bubble is
                    // already on screen. On replay the walk skips straight to the answer's target.
                    if (identifierAnswer !in chat.members) {
                        chat.members.add(identifierAnswer.orEmpty())

                        // remove the offered answer options
                        while (true) {
                            // Option bubbles carry an answer and sit at the end of the list.
                            // Popping from the end until a bubble without an answer removes the
                            // offered choices.
                            val chatbotMessage = chat.containers.lastOrNull() as? ContainerChatbotMessage
                            if (chatbotMessage?.answer == null) {
                                break
                            }

                            chat.containers = chat.containers.dropLast(1)
                            chat.firePropertyChange(null, null, "containers")
                        }

                        val reply = ContainerChatbotMessage()
                        reply.isFromUser = true
                        reply.text = answer.get("value") as? String
                        chat.containers = chat.containers + dataSource.createItem(reply)
                        chat.firePropertyChange(null, null, "containers")
                        // The recursive call walks again from the first message. It now passes
                        // this answer as seen and shows whatever its target leads to.
                        advanceChat(chat)
                        return
                    }
                }
                else {
                    // With no stored answer yet, each option is shown as a tappable user-side
                    // bubble, and the walk waits for accept to record a choice.
                    for (option in message.answers) {
                        val optionMessage = ContainerChatbotMessage()
                        optionMessage.isFromUser = true
                        optionMessage.text = option.localized("Text")
                        optionMessage.answer = option
                        chat.containers = chat.containers + dataSource.createItem(optionMessage)
                        chat.firePropertyChange(null, null, "containers")
                    }

                    return
                }
            }

            // A linked message is followed only while it belongs to the same conversation. Leaving
            // the conversation ends the chat.
            val nextMessage = current.target as? ContainerChatbot.Message
            if (nextMessage != null && nextMessage.conversation === conversation) {
                message = nextMessage
                current = nextMessage
                continue
            }

            // the conversation is over
            closeSession(chat)

            // follow the link
            if (chat === model.stack.peek()) {
                val newConversation = chat.conversation
                if (newConversation != null) {
                    // For links whose targetType is not 1, the chat's own command runs first when
                    // the target is not a message of this conversation. The navigation run command
                    // then follows the link itself.
                    if (current.targetType != 1) {
                        val parent = current.target as? ContainerChatbot.Message
                        if (parent?.conversation !== newConversation) {
                            chat.command?.execute(null, false)
                        }
                        model.navigation.runCommand?.execute(current, false)
                    }
                }
            }

            // abort
            return
        }

        // This is reached only when current is unseen: it is marked seen and shown as bot text,
        // with metadata placeholders filled in.
        chat.members.add(current.identifier.orEmpty())

        val botMessage = ContainerChatbotMessage()
        botMessage.sender = chat.user
        botMessage.text = replaceMetadataPlaceholders(current.localized("Text"))
        botMessage.isFromBot = true
        chat.containers = chat.containers + dataSource.createItem(botMessage)
        chat.firePropertyChange(null, null, "containers")
    }

    /**
     * Every entry point that opens a chatbot chat routes to a ContainerChatbotChat, which in turn
     * picks a conversation. With external true, the calls only check whether a chat could be
     * opened, and nothing is pushed.
     */
    override fun executeCommand(item: Container, parameter: Any?, external: Boolean): Boolean {
        if (item is ContainerChatbotChat) {
            // This picks at random among conversations that are not finished and pass
            // isConversationOpen. An empty or missing list yields null, and the command fails.
            val result = model.language?.chatbot?.conversations?.takeIf { it.isNotEmpty() }?.filter { !it.isFinished && isConversationOpen(it) }?.randomOrNull()
            if (result != null) {
                // A failed inner open fails the outer command only when external is true.
                // Otherwise the outer command still returns true.
                if (!executeCommand(result, null, external)) {
                    if (external) {
                        return false
                    }
                }
            }
            else {
                return false
            }

            return true
        }
        else if (item is ContainerChat) {
            // Chats with any other partner role fall through to the checks below.
            if (item.partner?.role == ProfileFields.ContainerKind.Chatbot) {
                // chatbot chat
                if (!executeCommand(ContainerChatbotChat(), null, external)) {
                    if (external) {
                        return false
                    }
                }

                return true
            }
        }
        else if (item is ContainerLink) {
            // Links with targetType 16 open a chatbot chat the same way.
            if (item.targetType == 16) {
                if (!executeCommand(ContainerChatbotChat(), null, external)) {
                    if (external) {
                        return false
                    }
                }

                return true
            }
        }
        else if (item is ContainerChatbot.Conversation) {
            if (!isConversationOpen(item)) {
                return false
            }

            if (model.language?.chatbot == null) {
                return false
            }

            // The chat's counterpart is the first confirmed user with roleId 8. Without one, the
            // conversation cannot be opened.
            val userId = database.queryOne("Users", Database.QueryBuilder().apply {
                where(8, "roleId")
                where(true, "isConfirmed")
                select("id")
            })?.getAsInteger("id") ?: return false

            if (!external) {
                // create user
                val userContainer = ContainerInboxUser()
                userContainer.id = userId
                if (!loadUser(userContainer)) {
                    return false
                }

                // create chat
                val chat = ContainerChatbotChat()
                chat.title = ProfileFields.NameFormatter.formatName(userContainer)
                chat.isLocal = true
                chat.isSystem = true
                // A fresh chatId for each opened chat means every visit starts a new session,
                // which accept writes to the database on the first answer.
                chat.chatId = generateUuid()
                chat.conversation = item

                // open the chat
                model.stack.push(dataSource.createItem(chat))
            }

            return true
        }

        // A tapped bubble answers with its option, or moves the chat on.
        if (item is ContainerChatbotMessage) {
            // Option bubbles run answerCommand and other bubbles run continueCommand; accept
            // handles both.
            return (if (item.answer != null) item.answerCommand else item.continueCommand)?.execute(parameter, external) == true
        }

        return false
    }

    override fun initItem(item: Container, external: Boolean) {
        if (item is ContainerChatbotChat) {
            // This is the same user lookup used when opening a conversation. If the lookup or
            // loadUser fails, item.user is left unchanged.
            val values = database.queryOne("Users", Database.QueryBuilder().apply {
                where(8, "roleId")
                where(true, "isConfirmed")
                select("id")
            })
            if (values != null) {
                // create user
                val userContainer = ContainerUser()
                userContainer.id = values.getAsInteger("id")
                if (loadUser(userContainer)) {
                    item.user = userContainer
                }
            }

            // continue chat
            advanceChat(item)
        }
        else if (item is ContainerChatbotMessage) {
            // Both commands point back at this handler with the message as context, which is how
            // accept tells them apart.
            item.answerCommand = Command(this, item)
            item.continueCommand = Command(this, item)
        }
    }

    override fun accept(command: Command, parameter: Any?, external: Boolean): Boolean {
        val message = command.context
        if (message is ContainerChatbotMessage) {
            // Answers always apply to the chat on top of the stack, not to a chat looked up from
            // the message.
            val chat = model.stack.peek() as? ContainerChatbotChat ?: return false
            val conversation = chat.conversation ?: return false

            if (command === message.answerCommand) {
                val answer = message.answer ?: return false

                // Type 1 options answer with their localized text, falling back to the option
                // identifier when the text is blank. Type 2 takes free text from the parameter.
                // Any other type gives null, and the tap is rejected.
                val answerParameter = when (answer.type) {
                    1 -> {
                        arrayOf(answer.localized("Text"), answer.identifier).firstOrNull { !StringUtils.isBlank(it) }?.let { StringUtils.trim(it) }
                    }
                    2 -> {
                        arrayOf(parameter as? String).firstOrNull { !StringUtils.isBlank(it) }?.let { StringUtils.trim(it) }
                    }
                    else -> null
                }

                // Blank values are rejected, so an empty free-text answer changes nothing.
                if (StringUtils.trim(answerParameter).isNullOrEmpty()) {
                    return false
                }

                // With external true the answer is only validated: nothing is written and the chat
                // does not advance.
                if (!external) {
                    // create a session if one doesn't exist yet
                    if (database.count("ChatbotSessions", Database.QueryBuilder().apply { where(chat.chatId, "identifier") }) == 0) {
                        // create session
                        database.insert("ChatbotSessions", Database.QueryBuilder().apply {
                            // The session row is created on the first answer, keyed by the chat's
                            // chatId, together with a sync row so that onRefresh will upload it.
                            put(chat.chatId, "identifier")
                            put(conversation.identifier, "identifierConversation")
                            put(Date().time / 1E3, "startedOn")
                        })
                        database.insert("ChatbotSessionsSyncs", Database.QueryBuilder().apply {
                            put(generateUuid(), "identifierSync")
                            put(chat.chatId, "identifierSession")
                        })
                    }

                    // create answer
                    val chatbotAnswerId = generateUuid()
                    database.insert("ChatbotAnswers", Database.QueryBuilder().apply {
                        put(chatbotAnswerId, "identifier")
                        put(chat.chatId, "identifierSession")
                        // answer.message must be set here. The identifierMessage column is what
                        // advanceChat uses to find this reply on the next walk.
                        put(answer.message!!.identifier, "identifierMessage")
                        put(answer.identifier, "identifierAnswer")
                        put(answerParameter, "value")
                    })
                    // The answer sync row references the answer row, which onRefresh reads to
                    // group answers by session.
                    database.insert("ChatbotAnswersSyncs", Database.QueryBuilder().apply {
                        put(generateUuid(), "identifierSync")
                        put(chatbotAnswerId, "identifierAnswer")
                    })

                    // There is no onRefresh here. The new sync rows are sent with the next
                    // refresh, or when closeSession queues one.
                    advanceChat(chat)
                }
            }
            else if (command === message.continueCommand) {
                // continueCommand does nothing for option bubbles, which must be answered through
                // answerCommand.
                if (message.answer != null) {
                    return false
                }

                if (!external) {
                    advanceChat(chat)
                }
            }
        }

        // Commands whose context is not a chatbot message are also reported as handled.
        return true
    }

    override fun releaseItem(item: Container, external: Boolean) {
        if (item is ContainerChatbotMessage) {
            // Both commands were created for this message in initItem and are cleared together
            // when it is released.
            item.answerCommand?.clear()
            item.continueCommand?.clear()
        }
    }
}
