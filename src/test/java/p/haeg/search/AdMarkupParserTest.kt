/*
 * Tests AdMarkupParser on banner ads fed in two ways. parse puts the markup JSON's text under
 * adMarkup. parseUnit gzips and base64-encodes an ads array under adunit. Each test pins a lookup
 * order: which key wins when several are present, and which inputs give null, empty or absent
 * values.
 */
package p.haeg.search

import com.appharbr.sdk.engine.adformat.AdDataType
import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AdMarkupParserTest {

    private fun parse(markup: JSONObject) = AdMarkupParser(AdFormat.BANNER).apply {
        loadFromAdView(WeakReference<Any?>(JsonText(json("adMarkup" to markup.toString()))))
    }

    private fun parseUnit(adMarkup: JSONObject) = AdMarkupParser(AdFormat.BANNER).apply {
        val unit = json("ads" to JSONArray().put(json("ad_markup" to adMarkup)))
        loadFromAdView(WeakReference<Any?>(JsonText(json("adunit" to gzipBase64(unit.toString())))))
    }

    /**
     * The !! fails the test if getData is null; optString gives "" for a missing key.
     */
    private fun data(markup: JSONObject, key: String) = parse(markup).getData()!!.optString(key)

    /**
     * Callers nest this under template_settings.
     */
    private fun normal(vararg pairs: Pair<String, Any?>) = json("normal_replacements" to json(*pairs))

    @Test
    fun videoUrlFollowsItsOrderAndMustBeHttp() {
        // The ftp URL is passed over, so video_url wins: the video URL must be http or https.
        assertEquals("https://b/2.mp4", data(json("videoUrl" to "ftp://a/1.mp4", "video_url" to "https://b/2.mp4"), "videoUrl"))
        // The poster is not taken even though it is an http URL; the hd source is.
        assertEquals("https://c/3.mp4", data(json("videoSource" to json("poster" to "https://c/p.png", "hd" to "https://c/3.mp4")), "videoUrl"))
        assertEquals("https://d/4.mp4", data(json("media" to json("videoSource" to json("sd" to "https://d/4.mp4"))), "videoUrl"))
        // An ORIGINAL_VIDEO_URL key is found nested under another object, and the value needs no
        // .mp4 ending.
        assertEquals("https://e/5", data(json("x" to json("ORIGINAL_VIDEO_URL" to "https://e/5")), "videoUrl"))
        val none = parse(json("title" to "t"))
        // No video URL at all makes the asset type NORMAL and leaves videoUrl out of the data.
        assertEquals(AdAssetType.NORMAL, none.getAdType())
        assertFalse(none.getData()!!.has("videoUrl"))
    }

    @Test
    fun creativeIdFallsBackThroughItsKeys() {
        // A fractional creativeId is passed over for creative_id, while an integer one below is
        // kept as "77".
        assertEquals("snake", parse(json("creativeId" to 1.5, "creative_id" to "snake")).getCreativeId())
        assertEquals("77", parse(json("creativeId" to 77, "creative_id" to "snake")).getCreativeId())
        assertEquals("short", parse(json("crid" to "short")).getCreativeId())
        assertEquals("deep", parse(json("inner" to json("creativeId" to "deep"))).getCreativeId())
        // With no id key the creative id is an empty string, not null.
        assertEquals("", parse(json("title" to "x")).getCreativeId())
    }

    @Test
    fun titleAndDescriptionFollowTheirOrder() {
        // The normal replacements APP_NAME and APP_LONG_DESCRIPTION override the root title and
        // description.
        val replaced = json("title" to "A", "description" to "D", "template_settings" to normal("APP_NAME" to "B", "APP_LONG_DESCRIPTION" to "L"))
        assertEquals("B", data(replaced, "title"))
        assertEquals("L", data(replaced, "description"))
        // adTitle gives the title, and adBody is preferred over body.
        val plain = json("adTitle" to "C", "adBody" to "F", "body" to "E")
        assertEquals("C", data(plain, "title"))
        assertEquals("F", data(plain, "description"))
    }

    @Test
    fun landingPageTakesTheCtaThenAUrlThenAStoreId() {
        // CTA_BUTTON_URL beats landingPage.
        assertEquals("https://cta", data(json("landingPage" to "https://lp", "template_settings" to normal("CTA_BUTTON_URL" to "https://cta")), "landingPage"))
        // A landingPage that is not a URL is passed over for ctaButtonUrl.
        assertEquals("https://btn", data(json("landingPage" to "not a url", "ctaButtonUrl" to "https://btn"), "landingPage"))
        // With no URL, ad_market_id beats appStoreId and is turned into a store link.
        assertEquals("https://play.google.com/store/apps/details?id=com.market",
            data(json("ad_market_id" to "com.market", "appStoreId" to "com.other"), "landingPage"))
    }

    @Test
    fun imageFollowsItsOrder() {
        val cacheable = json("cacheable_replacements" to json("APP_ICON" to json("url" to "https://app-icon")))
        // The cacheable APP_ICON url beats the root icon.
        assertEquals("https://app-icon", data(json("icon" to "https://root-icon", "template_settings" to cacheable), "iconUrl"))
        // The image object's url beats mainImage and lands under image_link.
        assertEquals("https://img", data(json("image" to json("url" to "https://img"), "mainImage" to "https://main"), "image_link"))
        // Only the asset whose img type is 1 becomes iconUrl.
        val assets = JSONArray().put(json("img" to json("type" to 3, "url" to "https://main3")))
            .put(json("img" to json("type" to 1, "url" to "https://icon1")))
        assertEquals("https://icon1", data(json("native" to json("assets" to assets)), "iconUrl"))
    }

    @Test
    fun trackersDropBlanks() {
        val trackers = parse(json("trackingUrls" to JSONArray().put("https://t1").put("").put(JSONObject.NULL).put("  "))).getData()!!
        // Only the non-blank tracker survives; JSONArray escapes each slash as \/.
        assertEquals("[\"https:\\/\\/t1\"]", trackers.getJSONArray("trackers").toString())
        // When every tracker is blank, the trackers key is left out entirely.
        assertFalse(parse(json("trackingUrls" to JSONArray().put(""))).getData()!!.has("trackers"))
    }

    @Test
    fun markupHtmlPrefersAdmHtmlOverEcHtmlUnderTheCompressFlag() {
        // adm has no body, ADM_HTML is gzipped and EC_HTML is plain, yet the expected HTML comes
        // from ADM_HTML.
        val parser = parseUnit(json("creativeId" to "m1", "adm" to "no body here", "template_settings" to normal(
            "ADM_HTML" to gzipBase64("<html><body>adm</body></html>"), "EC_HTML" to "<html><body>ec</body></html>", "EC_HTML_COMPRESS" to "TRUE")))
        assertEquals(AdDataType.MRAID, parser.getDataType())
        // The div goes right after the opening body tag.
        assertEquals("<html><body>${DIV}adm</body></html>", parser.injectDynamicDiv())
    }

    @Test
    fun adExperienceEndcardComesBeforeComponents() {
        // AD_EXPERIENCE is given as JSON text inside the cacheable replacements.
        fun experience(exp: JSONObject) =
            parseUnit(json("template_settings" to json("cacheable_replacements" to json("AD_EXPERIENCE" to exp.toString())))).injectDynamicDiv()
        val components = JSONArray().put(json("html" to "<body>c0</body>")).put(json("html" to "<body>c1</body>"))
        val endcard = json("states" to json("endcard_0" to json("meta" to json("html" to "<body>end</body>"))))
        // The endcard state's meta html beats the components.
        assertEquals("<body>${DIV}end</body>", experience(json("statemachine" to endcard, "components" to components)))
        // Without a state machine the last component, c1, is used rather than c0.
        assertEquals("<body>${DIV}c1</body>", experience(json("components" to components)))
    }

    @Test
    fun htmlWithoutABodyOrABareUrlGivesNull() {
        // A bare URL and HTML without a body both give null.
        assertNull(parseUnit(json("adm" to "https://only.a/url")).injectDynamicDiv())
        assertNull(parseUnit(json("adm" to "<div>no body</div>")).injectDynamicDiv())
    }
}
