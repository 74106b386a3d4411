package p.haeg.search

/**
 * What replaying a stored path gave: the value found there and the object that holds it.
 */
class CacheLookupResult<T>(val value: T?, val owner: Any?) {
    val isFound: Boolean
        get() = value != null
}
