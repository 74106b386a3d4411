/*
 * Checks that the factories pick the adapter type from the ad format and network, and that the
 * adapter they hand back has already parsed the ad. Each test builds AdNetworkParams through
 * params and gives them to AdapterFactory, VungleAdapterFactory or InterstitialAdAdapter, then
 * reads the result through content or resolveAd. The two small classes at the top model a
 * mediation ad whose network adapters each hold the loaded ad in an AtomicReference, so the search
 * has something to walk into.
 */
package p.haeg.search

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.vungle.ads.AdUnit
import com.vungle.ads.BaseAd
import com.yandex.mobile.ads.interstitial.InterstitialAd
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkAdapter(val loadedAd: AtomicReference<Any>)
class MediationAd(val adapters: List<NetworkAdapter>)

class FactoriesTest {

    private fun params(ad: Any, sdk: AdSdk, format: AdFormat) = AdNetworkParams(ad, AdNetworkConfig(sdk), format)

    @Test
    fun adapterFactoryChoosesByFormatAndItsParserHasReadTheAd() {
        // The ad's text form is JSON whose adMarkup field holds a second JSON object as a string.
        // The parser must therefore read nested text, and the same ad serves both formats.
        val ad = JsonText(json("adMarkup" to json("creativeId" to "c1", "videoUrl" to "https://v.mp4").toString()))
        val fullScreen = AdapterFactory().createAdapter(params(ad, AdSdk.MAX, AdFormat.INTERSTITIAL))
        assertTrue(fullScreen is AdapterFullScreen)
        assertEquals("c1", fullScreen.content.getCreativeId())
        // A MAX interstitial is expected to be tagged INTERSTITIAL_AD_JSON_2.
        assertEquals(AdRequestType.INTERSTITIAL_AD_JSON_2, fullScreen.content.getAdRequestType())
        val banner = AdapterFactory().createAdapter(params(ad, AdSdk.MAX, AdFormat.BANNER))
        assertTrue(banner is AdapterBanner)
        assertEquals("https://v.mp4", banner.content.getData()!!.getString("videoUrl"))
    }

    @Test
    fun vungleFactoryChoosesFullScreenForRewarded() {
        val ad = BaseAd("p1", "c9", AdUnit(linkedMapOf("PLACEMENT_TYPE" to "rewarded", "MAIN_STREAM" to "https://v.mp4")))
        val loader = VungleAdapterFactory().createAdapter(params(ad, AdSdk.VUNGLE, AdFormat.REWARDED))
        assertTrue(loader is VungleFullScreenAdapter)
        assertEquals(AdRequestType.REWARDED_AD_JSON, loader.content.getAdType())
        assertEquals("https://v.mp4", loader.content.getData()!!.getString("videoUrl"))
    }

    @Test
    fun interstitialHandlerFindsTheYandexAdInsideAMediationAd() {
        val yandex = InterstitialAd()
        val mediation = MediationAd(listOf(NetworkAdapter(AtomicReference(yandex))))
        // For both ADMOB and MAX, resolveAd walks into the mediation ad and returns the Yandex ad
        // held in its adapter's AtomicReference.
        for (sdk in listOf(AdSdk.ADMOB, AdSdk.MAX)) {
            assertSame(yandex, InterstitialAdAdapter(params(mediation, sdk, AdFormat.INTERSTITIAL)).resolveAd())
        }
        // Under VUNGLE, resolveAd is expected to return the mediation ad itself and not the Yandex
        // ad inside it.
        assertSame(mediation, InterstitialAdAdapter(params(mediation, AdSdk.VUNGLE, AdFormat.INTERSTITIAL)).resolveAd())
        val empty = MediationAd(emptyList())
        // With no adapters there is nothing to find, so the given ad comes back unchanged.
        assertSame(empty, InterstitialAdAdapter(params(empty, AdSdk.GAM, AdFormat.INTERSTITIAL)).resolveAd())
        assertTrue(InterstitialAdAdapter(params(mediation, AdSdk.MAX, AdFormat.INTERSTITIAL)).createLoader() is AdapterFullScreen)
    }
}
