package p.haeg.search

/**
 * Readies what a MAX ad's lookup stands on: the shared search cache, built when ObjectSearch
 * initializes.
 */
object MaxAdPreloader {
    fun preload(adNetworkParams: AdNetworkParams) {
        ObjectSearch.init()
    }
}
