package com.alsator.template.valueObjects

/** The other side of a chat: a sender or recipient of messages. */
class ContainerInboxUser : ContainerUser()
