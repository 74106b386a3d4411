package p.haeg.search

/**
 * The adapter for banner and native JSON markup ads.
 */
class AdapterBanner(adNetworkParams: AdNetworkParams) :
    AdLoader(adNetworkParams, AdMarkupParser(adNetworkParams.adFormat))
