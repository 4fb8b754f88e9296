package com.alsator.template.valueObjects

/** The public feed: the messages sent to the feed account (the partner), newest first. */
class ContainerFeed : ContainerMessages()
