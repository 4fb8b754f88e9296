package com.alsator.template.valueObjects

import app.container.Container

/**
 * The screen stack; push and pop tell the listeners.
 */
class ContainerStack : AbstractMutableList<Container>() {

    interface Listener {
        fun onStackPush(stack: ContainerStack, element: Container)
        fun onStackPop(stack: ContainerStack, element: Container?)
    }

    val listeners: MutableList<Listener> = mutableListOf()

    private val items = ArrayList<Container>()

    override val size: Int get() = items.size

    override fun get(index: Int): Container = items[index]

    override fun set(index: Int, element: Container): Container = items.set(index, element)

    override fun add(index: Int, element: Container) {
        items.add(index, element)
    }

    override fun removeAt(index: Int): Container = items.removeAt(index)

    // one stack is never equal to another, even with the same elements
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)

    fun peek(): Container? = items.lastOrNull()

    fun push(element: Container) {
        items.add(element)
        // listeners may unregister while being called, so a copy is walked
        for (listener in listeners.toList()) listener.onStackPush(this, element)
    }

    /** Removes the top element and returns it; an empty stack gives null and tells nobody. */
    fun pop(): Container? {
        val element = items.removeLastOrNull() ?: return null
        for (listener in listeners.toList()) listener.onStackPop(this, element)
        return element
    }
}
