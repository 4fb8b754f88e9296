package com.alsator.template.valueObjects

/** The posts the user liked, newest first. */
class ContainerLikes : ContainerList()
