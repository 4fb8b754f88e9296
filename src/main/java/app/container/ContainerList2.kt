package app.container

/**
 * ArrayList-backed list that tells its listeners about every added and removed element.
 */
open class ContainerList2<T> : AbstractMutableList<T>() {

    interface Listener<T> {
        fun onItemAdded(list: ContainerList2<T>, item: T)
        fun onItemRemoved(list: ContainerList2<T>, item: T)
    }

    val listeners: MutableList<Listener<T>> = mutableListOf()

    private val items = ArrayList<T>()

    override val size: Int get() = items.size

    override fun get(index: Int): T = items[index]

    override fun set(index: Int, element: T): T {
        val old = items.set(index, element)
        // listeners may remove themselves while being called, so a copy is walked
        for (listener in listeners.toList()) listener.onItemRemoved(this, old)
        for (listener in listeners.toList()) listener.onItemAdded(this, element)
        return old
    }

    override fun add(index: Int, element: T) {
        items.add(index, element)
        for (listener in listeners.toList()) listener.onItemAdded(this, element)
    }

    override fun removeAt(index: Int): T {
        val old = items.removeAt(index)
        for (listener in listeners.toList()) listener.onItemRemoved(this, old)
        return old
    }

    // one queue is never equal to another, even with the same elements
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)

    /** Moves an element already in the list to index 0 without notifying. */
    fun moveToFront(element: T) {
        if (items.remove(element)) items.add(0, element)
    }
}
