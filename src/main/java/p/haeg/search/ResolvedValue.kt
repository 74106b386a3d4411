package p.haeg.search

/**
 * A search hit: the value found, the field path that leads to it (such as ".mAd.listener"), the
 * object that holds it and the depth at which it was found.
 */
class ResolvedValue<T>(val value: T, val path: String, val owner: Any?, val depth: Int) {

    /**
     * The found value's text form.
     */
    val tag: String
        get() = value.toString()
}
