/*
 * Checks how VungleAdAdapter reads a loaded ad. It takes the creative id, the session id and the
 * placement and asset macros, and uses the format and macros to choose the asset kind, data type
 * and request type. From these it builds a JSON description and picks the MRAID HTML into which a
 * dynamic div is injected. Ads are built from BaseAd or NativeAd over AdUnit macro maps, and run
 * feeds each one to loadFromAdView in a WeakReference. Further tests cover that an adapter reads
 * only one ad, and that missing macros send a single debug event through a java.util.logging
 * logger.
 */
package p.haeg.search

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdDataType
import com.appharbr.sdk.engine.adformat.AdFormat
import com.vungle.ads.AdUnit
import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VungleAdAdapterTest {

    /**
     * Every test ad gets PLACEMENT_TYPE test first, then the given pairs in their order, which
     * linkedMapOf keeps.
     */
    private fun macros(vararg pairs: Pair<String, String>) = linkedMapOf("PLACEMENT_TYPE" to "test", *pairs)

    /**
     * These asset macros are shared by the native ads, and APP_ICON becomes iconUrl in the JSON.
     */
    private val assets = linkedMapOf<String, Any>("VUNGLE_PRIVACY_ICON_URL" to "https://privacy", "APP_ICON" to "https://icon")

    private fun nativeAd(vararg pairs: Pair<String, String>) =
        NativeAd("p1", "c1", AdUnit(macros(*pairs), assets), "Title", "Body")

    /**
     * run builds an adapter for the format, loads the ad through loadFromAdView and returns the
     * adapter for its getters.
     */
    private fun run(format: AdFormat, ad: BaseAd) = VungleAdAdapter(format).apply { loadFromAdView(WeakReference(ad)) }

    @Test
    fun factoryGivesANativeAdapterThatHasReadTheAd() {
        val ad = nativeAd("SESSION_ID" to "s1", "APP_STORE_ID" to "com.game")
        val loader = VungleAdapterFactory().createAdapter(AdNetworkParams(ad, AdNetworkConfig(AdSdk.VUNGLE), AdFormat.NATIVE))
        val content = loader.content
        assertTrue(loader is VungleBannerAdapter)
        assertEquals("c1", content.getCreativeId())
        assertEquals("s1", content.getSessionId())
        assertEquals(AdRequestType.NATIVE_AD, content.getAdType())
        // APP_STORE_ID com.game becomes a store landing page ending in id=com.game, the title and
        // body become title and description, and APP_ICON becomes iconUrl. org.json escapes every
        // slash.
        assertEquals(
            "{\"landingPage\":\"https:\\/\\/play.google.com\\/store\\/apps\\/details?id=com.game\",\"title\":\"Title\"," +
                    "\"description\":\"Body\",\"iconUrl\":\"https:\\/\\/icon\"}", content.getData().toString()
        )
    }

    @Test
    fun videoStopsFullScreenAdsTypesBannersAndNativeJsonReplacesIt() {
        // ORIGINAL_VIDEO_URL is blank, so MAIN_STREAM supplies videoUrl and APP_LONG_DESCRIPTION
        // supplies description.
        val fullScreen = run(AdFormat.INTERSTITIAL, BaseAd("p1", "c1", AdUnit(macros(
            "ORIGINAL_VIDEO_URL" to " ", "MAIN_STREAM" to "https://v/main.mp4", "APP_LONG_DESCRIPTION" to "Long",
            "ADM_HTML" to "<html><body>adm</body></html>"))))
        assertEquals(AdAssetType.VIDEO, fullScreen.getAdKind())
        assertEquals("{\"videoUrl\":\"https:\\/\\/v\\/main.mp4\",\"description\":\"Long\"}", fullScreen.getData().toString())
        // With a video, a full-screen ad yields no HTML, even though ADM_HTML is set.
        assertNull(fullScreen.injectDynamicDiv())

        val banner = run(AdFormat.BANNER, BaseAd("p1", "c1", AdUnit(macros("MAIN_STREAM" to "https://v.mp4"))))
        // A banner with a video stream is typed as JSON data for a native ad request.
        assertEquals(AdDataType.JSON, banner.getAdDataType())
        assertEquals(AdRequestType.NATIVE_AD, banner.getAdType())

        val native = run(AdFormat.NATIVE, nativeAd("MAIN_STREAM" to "https://v.mp4")).getData()!!
        assertEquals("Title", native.getString("title"))
        assertEquals("https://v.mp4", native.getString("videoUrl"))
        // A file URL in MAIN_STREAM does not become videoUrl, whereas the https stream above does.
        assertFalse(run(AdFormat.NATIVE, nativeAd("MAIN_STREAM" to "file:///v.mp4")).getData()!!.has("videoUrl"))
    }

    @Test
    fun mraidHtmlFollowsTheCompressFlagThenAdmHtmlThenAdExperience() {
        fun html(vararg pairs: Pair<String, String>) = run(AdFormat.BANNER, BaseAd("p1", "c1", AdUnit(macros(*pairs)))).injectDynamicDiv()
        val adm = "<html><body>adm</body></html>"
        // With EC_HTML_COMPRESS set to TRUE, EC_HTML is decoded as base64 of gzip and wins over
        // ADM_HTML. The div lands right after the opening body tag.
        assertEquals("<html><body>${DIV}ec</body></html>",
            html("ADM_HTML" to adm, "EC_HTML" to gzipBase64("<html><body>ec</body></html>"), "EC_HTML_COMPRESS" to "TRUE"))
        // Without the compress flag, ADM_HTML wins even though EC_HTML is present.
        assertEquals("<html><body>${DIV}adm</body></html>", html("ADM_HTML" to adm, "EC_HTML" to "<html><body>ec</body></html>"))
        val experience = json("components" to org.json.JSONArray().put(json("html" to "<body>c0</body>")).put(json("html" to "<body>c1</body>")))
        // A blank ADM_HTML falls back to AD_EXPERIENCE, and of its two components the html of the
        // last, c1, is used.
        val fallback = run(AdFormat.BANNER, BaseAd("p1", "c1", AdUnit(macros("ADM_HTML" to " ", "AD_EXPERIENCE" to experience.toString()))))
        assertEquals(AdDataType.MRAID, fallback.getAdDataType())
        assertEquals("<body>${DIV}c1</body>", fallback.injectDynamicDiv())
    }

    @Test
    fun blankSessionIsNullAndASecondAdIsNotRead() {
        // A blank SESSION_ID reads as null, not as a blank string.
        val adapter = run(AdFormat.BANNER, BaseAd("p1", "c1", AdUnit(macros("SESSION_ID" to " "))))
        assertNull(adapter.getSessionId())
        // A second ad passed to processAd leaves the first ad's values in place, so the adapter
        // reads only once.
        adapter.processAd(WeakReference(BaseAd("p2", "c2", AdUnit(macros("SESSION_ID" to "s2")))))
        assertEquals("c1", adapter.getCreativeId())
        assertNull(adapter.getSessionId())
    }

    @Test
    fun missingMacrosSendOneDebugEvent() {
        val events = mutableListOf<String>()
        val sent = CountDownLatch(1)
        val logger = Logger.getLogger("p.haeg.search.debug")
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                if (record.message.contains("waterfall_missing_macros")) synchronized(events) { events += record.message }
                sent.countDown()
            }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        try {
            // macrosEventSent is shared by all adapters, so it is reset to let this test's first
            // ad send.
            VungleAdAdapter.macrosEventSent.set(false)
            run(AdFormat.BANNER, BaseAd("p1", "c1", AdUnit(linkedMapOf("OTHER" to "x", "MORE" to "y"))))
            // An ad without any AdUnit comes after the flag is set, so it must not send a second
            // event.
            run(AdFormat.BANNER, BaseAd("p2", "c2", null))
            assertTrue(sent.await(5, TimeUnit.SECONDS))
            // The short wait gives a late second event time to arrive before the count is checked.
            Thread.sleep(200)
            assertEquals(1, events.size)
            // The event names placement p1 and VUNGLE, so it came from the first ad.
            assertTrue(events[0].contains("DebugEventData(placementId=p1, adSdk=VUNGLE)"))
        } finally {
            logger.removeHandler(handler)
        }
    }
}
