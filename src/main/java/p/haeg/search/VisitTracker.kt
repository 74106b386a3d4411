package p.haeg.search

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Remembers what a search has entered, classes or instances, by identity. At most capacity entries
 * are kept; later ones are not remembered. An excluded class (or subclass) counts as visited.
 */
class VisitTracker<T>(private val capacity: Int) {
    private val visited: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())
    private var excluded: Array<out Class<*>> = emptyArray()

    fun isVisited(value: T): Boolean {
        if (value == null) return false
        if (visited.contains(value)) return true
        val type = value as? Class<*> ?: value.javaClass
        return excluded.any { it.isAssignableFrom(type) }
    }

    fun mark(value: T) {
        if (value != null && visited.size < capacity) visited.add(value)
    }

    fun remove(value: T) {
        if (value != null) visited.remove(value)
    }

    fun reset() {
        visited.clear()
        excluded = emptyArray()
    }

    fun exclude(classes: Array<out Class<*>>?) {
        excluded = classes ?: emptyArray()
    }
}
