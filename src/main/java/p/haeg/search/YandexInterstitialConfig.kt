package p.haeg.search

import com.appharbr.sdk.engine.AdSdk

/**
 * How deep to search a mediation ad for its Yandex interstitial.
 */
class YandexInterstitialConfig(private val params: SearchParams) : AdNetworkConfig(AdSdk.YANDEX) {
    fun getParams(): SearchParams = params
}
