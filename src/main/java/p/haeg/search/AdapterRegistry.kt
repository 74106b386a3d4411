/*
 * Builds, once, in the private singleton's constructor, a read-only table keyed by (SDK, format)
 * pairs.
 */
package p.haeg.search

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat

/**
 * Serves each network's settings by SDK and ad format.
 */
class AdapterRegistry private constructor() {
    private val configs: Map<Pair<AdSdk, AdFormat>, AdNetworkConfig> = buildMap {
        val vungle = AdNetworkConfig(AdSdk.VUNGLE, SearchParams(4), SearchParams(2), SearchParams(2))
        AdFormat.entries.forEach { put(AdSdk.VUNGLE to it, vungle) }
        // Yandex has only an interstitial entry, so its other formats give null.
        put(AdSdk.YANDEX to AdFormat.INTERSTITIAL, YandexInterstitialConfig(SearchParams(6)))
    }

    fun getConfig(sdk: AdSdk, format: AdFormat): AdNetworkConfig? = configs[sdk to format]

    companion object {
        private val INSTANCE = AdapterRegistry()

        fun instance(): AdapterRegistry = INSTANCE
    }
}
