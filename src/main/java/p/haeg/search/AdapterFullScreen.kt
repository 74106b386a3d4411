package p.haeg.search

/**
 * The adapter for full-screen JSON markup ads.
 */
class AdapterFullScreen(adNetworkParams: AdNetworkParams) :
    AdLoader(adNetworkParams, AdMarkupParser(adNetworkParams.adFormat))
