/*
 * Keeps a node's named attributes in a list searched by name, its parent and child links, and
 * forwards property changes to listeners through a PropertyChangeSupport that names the node as
 * the source. Reads and updates act on the first attribute with a matching name.
 */
package app.base

import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport

/**
 * XML node base: named attributes, a parent and children, and property-change notification.
 */
open class XmlNode {

    open class Attribute(val name: String, var value: String?)

    var attributes: MutableList<Attribute> = mutableListOf()
    var parent: ContainerBase? = null
    val children: MutableList<ContainerBase> = mutableListOf()

    private val changeSupport = PropertyChangeSupport(this)

    fun getAttribute(name: String): String? = attributes.firstOrNull { it.name == name }?.value

    /**
     * Updates the first attribute with this name in place, or else appends a new one. A null value
     * is stored rather than removing the attribute, so getAttribute then returns null.
     */
    fun setAttribute(name: String, value: String?) {
        val attribute = attributes.firstOrNull { it.name == name }
        if (attribute != null) {
            attribute.value = value
        } else {
            attributes.add(Attribute(name, value))
        }
    }

    /**
     * Takes the old and new values before the name, the reverse of PropertyChangeSupport's order.
     * That class fires nothing when both values are equal and non-null.
     */
    fun firePropertyChange(oldValue: Any?, newValue: Any?, propertyName: String) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue)
    }

    fun addPropertyChangeListener(listener: PropertyChangeListener) {
        changeSupport.addPropertyChangeListener(listener)
    }

    fun removePropertyChangeListener(listener: PropertyChangeListener) {
        changeSupport.removePropertyChangeListener(listener)
    }
}
