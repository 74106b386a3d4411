/*
 * Picks the object that stands for a loaded interstitial ad, based on the configured SDK. For MAX,
 * it preloads first and then searches the ad object for a Yandex interstitial. For AdMob, GAM,
 * AdMost and Gravite, it runs that search directly. Any other SDK gets the ad object unchanged.
 */
package p.haeg.search

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.interstitial.InterstitialAd

class InterstitialAdAdapter(
    override val adNetworkParams: AdNetworkParams
) : AdNetworkHandler() {

    override fun createLoader(): AdLoader = AdapterFactory().createAdapter(adNetworkParams)

    override fun resolveAd(): Any? {
        return when (adNetworkParams.adConfig.sdk) {
            AdSdk.MAX -> handleMaxAd()
            AdSdk.ADMOB, AdSdk.GAM, AdSdk.ADMOST, AdSdk.GRAVITE -> createYandexInterstitial()
            else -> adNetworkParams.adObject
        }
    }

    override fun noAd(): Void? = null

    fun handleMaxAd(): Any? {
        // Preloading runs before the search; the returned value still comes from the same Yandex
        // lookup used by the other SDKs.
        MaxAdPreloader.preload(adNetworkParams)
        return createYandexInterstitial()
    }

    // Looks up the Yandex interstitial inside the ad object; falls back to the ad object itself.
    fun createYandexInterstitial(): Any? {
        // Without the Yandex class this returns null instead of the ad object, so resolveAd yields
        // no ad.
        if (!ValueFilter.isClassAvailable("com.yandex.mobile.ads.interstitial.InterstitialAd")) return null
        
        val yandexConfig = AdapterRegistry.instance().getConfig(AdSdk.YANDEX, AdFormat.INTERSTITIAL) as YandexInterstitialConfig
        
        return ObjectSearch.findInstanceCached(
            AdObjectType.YANDEX_INTERSTITIAL_OBJECT,
            InterstitialAd::class.java,
            adNetworkParams.adObject,
            yandexConfig.getParams().maxDepth
        ) ?: adNetworkParams.adObject
    }
}
