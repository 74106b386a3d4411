package p.haeg.search

/**
 * The adapter for full-screen Vungle ads.
 */
class VungleFullScreenAdapter(adNetworkParams: AdNetworkParams) :
    AdLoader(adNetworkParams, VungleAdAdapter(adNetworkParams.adFormat))
