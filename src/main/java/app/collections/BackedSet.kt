/*
 * A mutable set whose elements are the keys of a BackingMap, with storage, mutability and
 * iteration all delegated to that map. The bulk add, remove and retain operations check mutability
 * first, then fall back to the per-element loops of AbstractMutableSet. build finalizes the map
 * and returns this set, or a shared empty instance when nothing was added.
 */
package app.collections

import java.io.Serializable

class BackedSet<E>(private val backingMap: BackingMap<E, *>) : AbstractMutableSet<E>(), MutableSet<E>, Serializable {

    constructor() : this(BackingMap<E, Any?>())

    override val size: Int
        get() = backingMap.size

    override fun add(element: E): Boolean {
        return backingMap.addKey(element) >= 0
    }

    override fun addAll(elements: Collection<E>): Boolean {
        // Checked up front so the call fails even for an empty collection, which the inherited
        // loop would otherwise return from without touching the map.
        backingMap.checkIsMutable()
        return super.addAll(elements)
    }

    override fun iterator(): MutableIterator<E> {
        return backingMap.keysIterator()
    }

    override fun clear() {
        backingMap.clear()
    }

    override fun isEmpty(): Boolean {
        return backingMap.isEmpty()
    }

    override fun contains(element: E): Boolean {
        return backingMap.containsKey(element)
    }

    fun build(): Set<E> {
        backingMap.build()
        // An empty set is replaced by the shared EMPTY instance, so callers of build may receive a
        // different object than this one.
        return if (size > 0) {
            this
        } else {
            EMPTY
        }
    }

    override fun remove(element: E): Boolean {
        return backingMap.removeKey(element)
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        backingMap.checkIsMutable()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        backingMap.checkIsMutable()
        return super.retainAll(elements)
    }

    companion object {
        /**
         * A single instance shared by every build call that ends with no elements.
         */
        private val EMPTY = BackedSet(BackingMap.empty)
    }
}
