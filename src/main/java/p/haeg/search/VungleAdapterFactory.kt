/*
 * Builds the Vungle loader: VungleAdParams holds a weak reference to the ad object, its adParams
 * are stored back on the request, and isFullScreen selects VungleFullScreenAdapter or
 * VungleBannerAdapter.
 */
package p.haeg.search

import java.lang.ref.WeakReference

class VungleAdapterFactory : AdNetworkFactory {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdLoader {
        return VungleAdParams(adNetworkParams).apply {
            setAdView(WeakReference(adNetworkParams.adObject))
            adNetworkParams.setAdParams(adParams)
        }.let {
            if (it.isFullScreen()) {
                VungleFullScreenAdapter(adNetworkParams)
            } else {
                VungleBannerAdapter(adNetworkParams)
            }
        }
    }
}
