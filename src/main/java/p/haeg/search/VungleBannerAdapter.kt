package p.haeg.search

/**
 * The adapter for banner and native Vungle ads.
 */
class VungleBannerAdapter(adNetworkParams: AdNetworkParams) :
    AdLoader(adNetworkParams, VungleAdAdapter(adNetworkParams.adFormat))
