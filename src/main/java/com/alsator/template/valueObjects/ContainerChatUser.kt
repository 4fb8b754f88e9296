package com.alsator.template.valueObjects

/** A user offered in the chat picker; running it opens a chat with that user. */
class ContainerChatUser : ContainerAttendee()
