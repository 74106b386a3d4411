package p.haeg.search

/**
 * Receives the result of a search that ran off the caller's thread; null when nothing was found.
 */
fun interface ResultCallback<T> {
    fun onResult(result: T?)
}
