package app.parser

import app.base.ContainerBase

/** A node of project.xml; the parser builds one for every tag when it is its own factory. */
class ProjectXml : ContainerBase()
