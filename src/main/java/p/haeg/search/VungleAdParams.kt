package p.haeg.search

import java.lang.ref.WeakReference

/**
 * The params that a factory registers for an ad: the ad, held weakly. The ad's format decides
 * whether the full-screen adapter is chosen.
 */
class VungleAdParams(private val adNetworkParams: AdNetworkParams) {
    var adParams: WeakReference<Any?> = WeakReference(null)
        private set

    fun setAdView(adView: WeakReference<Any?>) {
        adParams = adView
    }

    fun isFullScreen(): Boolean = adNetworkParams.adFormat.isFullScreenFormat()
}
