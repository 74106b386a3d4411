package p.haeg.search

/**
 * Resolves the ad object that a network's ad wraps, and gives the loader for it.
 */
abstract class AdNetworkHandler {
    abstract val adNetworkParams: AdNetworkParams

    abstract fun createLoader(): AdLoader

    abstract fun resolveAd(): Any?

    abstract fun noAd(): Void?
}
