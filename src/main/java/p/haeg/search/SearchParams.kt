package p.haeg.search

/**
 * A search setting: the maximum depth searched.
 */
class SearchParams(val maxDepth: Int)
