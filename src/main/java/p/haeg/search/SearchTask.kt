package p.haeg.search

import java.util.concurrent.Callable

/**
 * A search to run off the caller's thread.
 */
class SearchTask<T>(private val search: Callable<T>) {

    /**
     * Runs the search. One that throws gives null.
     */
    fun run(): T? = try {
        search.call()
    } catch (e: Exception) {
        ErrorLogger.log(e)
        null
    }
}
