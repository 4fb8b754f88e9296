package app.parser

import app.base.ContainerBase

/** Builds the node for an XML tag. */
interface ContainerFactory {
    fun createContainer(tag: String?): ContainerBase
}
