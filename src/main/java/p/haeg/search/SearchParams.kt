package p.haeg.search

/**
 * A search setting: md is the maximum depth searched.
 */
class SearchParams(val md: Int)
