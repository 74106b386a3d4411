package p.haeg.search

object UrlExtractor {
    private val URL = Regex("https?://[^\\s\"'<>]+")

    /**
     * The http(s) URLs in a value: in its text, or in the elements of a collection or the values
     * of a map. Empty when there are none.
     */
    fun getUrlsOrEmpty(value: Any?): List<String> = when (value) {
        is CharSequence -> URL.findAll(value).map { it.value }.toList()
        is Iterable<*> -> value.flatMap(::getUrlsOrEmpty)
        is Map<*, *> -> value.values.flatMap(::getUrlsOrEmpty)
        else -> emptyList()
    }
}
