/*
 * Builds four sample ads and prints what the extractors read from them. A Vungle native ad goes
 * through VungleAdapterFactory. A JSON markup interstitial and a gzipped, base64-encoded MRAID
 * banner go through AdapterFactory. A Yandex interstitial nested inside a mediation wrapper is
 * looked up with ObjectSearch.findInstance. Each adapter is built from AdNetworkParams, which
 * carry the ad object, its network config and its format. show then prints the creative id, data
 * and injected HTML from the adapter's content, which AdLoader's init has already loaded.
 */
package p.haeg.search.example

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.vungle.ads.AdUnit
import com.vungle.ads.NativeAd
import com.yandex.mobile.ads.interstitial.InterstitialAd
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import p.haeg.search.AdContentBase
import p.haeg.search.AdNetworkConfig
import p.haeg.search.AdNetworkParams
import p.haeg.search.AdapterFactory
import p.haeg.search.ObjectSearch
import p.haeg.search.VungleAdapterFactory

/** An ad whose text form is its JSON, as the markup parser reads it. */
class JsonAd(private val json: JSONObject) {
    override fun toString() = json.toString()
}

/**
 * The ad sits behind an AtomicReference, so a search has to step through the reference to reach
 * it.
 */
class NetworkAdapter(val loadedAd: AtomicReference<Any>)

class MediationAd(val adapters: List<NetworkAdapter>)

/**
 * Any of the three getters may give null, which the string templates print as "null".
 */
fun show(name: String, content: AdContentBase<Any?>) {
    println("$name creative id: ${content.getCreativeId()}")
    println("$name data: ${content.getData()}")
    println("$name HTML: ${content.injectDynamicDiv()}")
}

fun main() {
    val vungleAd = NativeAd(
        "placement-1", "vungle-creative-42",
        AdUnit(
            linkedMapOf("PLACEMENT_TYPE" to "native", "SESSION_ID" to "session-1", "CTA_BUTTON_URL" to "https://example.com/app"),
            linkedMapOf("VUNGLE_PRIVACY_ICON_URL" to "https://example.com/privacy.png", "APP_ICON" to "https://example.com/icon.png")
        ),
        "Great App", "Play it now"
    )
    val vungleParams = AdNetworkParams(vungleAd, AdNetworkConfig(AdSdk.VUNGLE), AdFormat.NATIVE)
    show("Vungle native", VungleAdapterFactory().createAdapter(vungleParams).content)

    val videoMarkup = JSONObject().put("creativeId", "markup-creative-7").put("videoUrl", "https://example.com/ad.mp4")
        .put("title", "Racing Game").put("landingPage", "https://example.com/racing")
    val videoAd = JsonAd(JSONObject().put("adMarkup", videoMarkup.toString()))
    show("JSON markup", AdapterFactory().createAdapter(AdNetworkParams(videoAd, AdNetworkConfig(AdSdk.MAX), AdFormat.INTERSTITIAL)).content)

    // An ad unit payload comes gzipped and base64-encoded.
    val payload = JSONObject().put("ads", JSONArray().put(JSONObject().put("ad_markup", JSONObject()
        .put("id", "ad-9").put("creative_id", "mraid-creative-9").put("adm", "<html><body><p>Tap to play</p></body></html>"))))
    // use closes the GZIPOutputStream before toByteArray is read, so the gzip trailer is written;
    // reading the bytes while the stream is still open would leave the data truncated.
    val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(payload.toString().toByteArray()) } }
    // The standard Java base64 encoder writes no line breaks.
    val mraidAd = JsonAd(JSONObject().put("adunit", Base64.getEncoder().encodeToString(zipped.toByteArray())))
    show("MRAID markup", AdapterFactory().createAdapter(AdNetworkParams(mraidAd, AdNetworkConfig(AdSdk.ADMOB), AdFormat.BANNER)).content)

    val yandexAd = InterstitialAd()
    val mediationAd = MediationAd(listOf(NetworkAdapter(AtomicReference(yandexAd))))
    // The Yandex ad sits three field steps below mediationAd: adapters, one of its elements, then
    // loadedAd's referent. 5 is the depth limit passed.
    val found = ObjectSearch.findInstance(InterstitialAd::class.java, mediationAd, 5)
    // === tests identity, so this prints true only when the very instance built above is returned.
    println("findInstance found the nested interstitial: ${found === yandexAd}")
}
