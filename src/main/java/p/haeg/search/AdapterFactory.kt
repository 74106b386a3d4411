/*
 * Builds the loader for an ad request: VungleAdParams gets a weak reference to the ad object, its
 * adParams are stored back on the request, and isFullScreen then selects AdapterFullScreen or
 * AdapterBanner.
 */
package p.haeg.search

import java.lang.ref.WeakReference

class AdapterFactory : AdNetworkFactory {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdLoader {
        return VungleAdParams(adNetworkParams).apply {
            setAdView(WeakReference(adNetworkParams.adObject))
            adNetworkParams.setAdParams(adParams)
        }.let {
          if (it.isFullScreen()) {
              AdapterFullScreen(adNetworkParams)
          } else {
              AdapterBanner(adNetworkParams)
          }
        }
    }
}
