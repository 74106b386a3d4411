package p.haeg.search

/**
 * The fields a search has stepped through, root first. Popping an empty stack gives null.
 */
class FieldPathStack<E> : ArrayList<E>() {

    fun push(element: E) {
        add(element)
    }

    fun pop(): E? = if (isEmpty()) null else removeAt(size - 1)

    fun lastElement(): E = get(size - 1)
}
