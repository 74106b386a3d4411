package p.haeg.search

/**
 * Makes the adapter for an ad of one network.
 */
interface AdNetworkFactory {
    fun createAdapter(adNetworkParams: AdNetworkParams): AdLoader
}
