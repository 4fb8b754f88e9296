/*
 * Declares an open base type that extends XmlNode and adds nothing of its own.
 */
package app.base

open class ContainerBase : XmlNode()
