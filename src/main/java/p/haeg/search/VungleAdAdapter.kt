/*
 * Pulls creative content out of a Vungle ad object for the ad-content pipeline. processAd reads
 * the creative ID, then resolves the ad unit and its placement macros through AdUnitResolver. It
 * fills data, dataType, adKind, sessionId and html through one of three paths: video JSON, native
 * JSON, or HTML taken from the macros or the ad experience JSON. The getters only report those
 * fields, so they hold meaningful values only after processAd has run. The companion flags are
 * shared by all instances, so each missing-data debug event is sent once per flag.
 */
package p.haeg.search

import android.webkit.URLUtil
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdDataType
import com.appharbr.sdk.engine.adformat.AdFormat
import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class VungleAdAdapter(
    private val adFormat: AdFormat
) : AdContentBase<Any?>() {

    companion object {
        /**
         * Set by the first sendDebugEvent call for missing macros; while it is true, later calls
         * from any instance send nothing.
         */
        val macrosEventSent = AtomicBoolean(false)
        val assetsEventSent = AtomicBoolean(false)
    }

    /**
     * Null until loadConfig finds an AdNetworkConfig; the resolve helpers then fall back to their
     * default depths.
     */
    private var adConfig: AdNetworkConfig? = null
    private var html: String? = null
    private var data: JSONObject? = null
    private var sessionId: String? = null
    private var adUnit: String? = null
    /**
     * Empty means processAd has not filled this instance yet; once it is set, processAd returns at
     * once, and clear does not reset it.
     */
    private var creativeId: String = ""
    private var adKind: AdAssetType = AdAssetType.UNKNOWN
    private var dataType: AdDataType = AdDataType.UNKNOWN

    private fun loadConfig() {
        adConfig =
            AdapterRegistry.instance().getConfig(AdSdk.VUNGLE, adFormat) as? AdNetworkConfig
    }

    override fun refresh() {
        loadConfig()
    }

    private fun isMissingDynamicDiv(adTag: String): Boolean {
        return DynamicHtmlHelper.injectIntoDiv(adTag, "<div id=\"dynamic\"></div>") == null
    }

    override fun getAdKind(): AdAssetType = adKind

    override fun getCreativeId(): String = creativeId

    /**
     * A banner counts as native only when processAd built JSON for it; for example, a video banner
     * yields NATIVE_AD and an HTML banner yields null.
     */
    override fun getAdType(): AdRequestType? = when (adFormat) {
        AdFormat.BANNER -> if (dataType == AdDataType.JSON) AdRequestType.NATIVE_AD else null
        AdFormat.NATIVE -> AdRequestType.NATIVE_AD
        AdFormat.INTERSTITIAL -> AdRequestType.INTERSTITIAL_AD_JSON
        AdFormat.REWARDED -> AdRequestType.REWARDED_AD_JSON
        else -> null
    }

    override fun getAdDataType(): AdDataType = dataType

    override fun injectDynamicDiv(): String? {
        // The stored html is overwritten with the injected result, so a null from injectIntoDiv
        // also clears it.
        html = DynamicHtmlHelper.injectIntoDiv(
            DynamicHtmlHelper.prepareHtml(html),
            "<div id=\"dynamic\"></div>"
        )
        return html
    }

    override fun getData(): JSONObject? = data

    override fun getSessionId(): String? = sessionId

    /**
     * Only content and config are dropped; creativeId, sessionId, adKind and dataType keep their
     * values, and adConfig stays null until refresh reloads it.
     */
    override fun clear() {
        html = null
        data = null
        adUnit = null
        adConfig = null
    }

    init {
        // Config is read at construction so the resolve helpers see its depth limits from the
        // first processAd call.
        loadConfig()
    }

    private fun resolveAdUnit(ad: BaseAd): Any? {
        val maxDepth = adConfig?.adUnitDetails?.maxDepth
        // Stores the resolved tag in adUnit and returns only the value used for the macro lookups.
        // maxDepth defaults to 4 when the config has none.
        return AdUnitResolver.resolve(AdObjectType.VUNGLE_AD_UNIT, ad, "AdUnit(", true, maxDepth ?: 4)?.also {
            adUnit = it.tag
        }?.value
    }

    @Suppress("UNCHECKED_CAST")
    private fun getPlacementMacros(adUnit: Any): Map<String, String>? {
        val maxDepth = adConfig?.placementDetails?.maxDepth
        return AdUnitResolver.resolve(
            AdObjectType.VUNGLE_PLACEMENT_TYPE,
                adUnit, "PLACEMENT_TYPE", false, maxDepth ?: 2)?.let {
            // A map of another type, or a value that is not a map, yields null, which processAd
            // treats as missing macros.
            it.value as? LinkedHashMap<String, String>
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun getPrivacyMacros(adUnit: Any): Map<String, Any>? {
        val maxDepth = adConfig?.privacyDetails?.maxDepth
        return AdUnitResolver.resolve(
            AdObjectType.VUNGLE_PRIVACY_ICON_URL,
            adUnit, "VUNGLE_PRIVACY_ICON_URL", false, maxDepth ?: 2)?.let {
            // The same cast rule applies here; a null result makes the native path stop with a
            // missing-assets event.
            it.value as? LinkedHashMap<String, Any>
        }
    }

    private fun sendDebugEvent(baseAd: BaseAd, wasSent: AtomicBoolean, eventTag: String) {
        LazyValueResolver.resolve {
            // The flag is flipped before launching, so when callers run at the same time only the
            // one that wins compareAndSet launches the coroutine.
            if (!wasSent.compareAndSet(false, true)) return@resolve
            CoroutineHolder.appScope.scope().launch {
                val adJson = AdJsonConverter.convert(baseAd).toString()
                DebugLogger.log(
                    null,
                    LogLevel.DEBUG_VUNGLE,
                    eventTag,
                    adJson,
                    DebugEventData(baseAd.placementId, AdSdk.VUNGLE)
                )
            }
        }
    }

    override fun processAd(adView: WeakReference<Any?>) {
        // A non-blank creative ID marks this instance as already processed.
        if (creativeId.isNotBlank()) return
        // This check runs first, so the BaseAd cast below is reached only when the class can be
        // found at runtime.
        if (!ValueFilter.isClassAvailable("com.vungle.ads.BaseAd")) return
        val ad = adView.get() as? BaseAd ?: return

        LazyValueResolver.resolve {
            creativeId = ad.getCreativeId() ?: ""

            // The ad unit must resolve before placement macros are looked up; if either is
            // missing, the debug event is sent once and the content fields keep their previous
            // values.
            val adUnit = resolveAdUnit(ad)
            val placementMacros =
                if (adUnit != null) getPlacementMacros(adUnit) else null
            if (adUnit == null || placementMacros == null) {
                sendDebugEvent(ad, macrosEventSent, "waterfall_missing_macros")
                return@resolve
            }

            // A blank session ID is stored as null rather than as empty text.
            sessionId = placementMacros["SESSION_ID"]?.ifBlank { null }

            val videoUrl = getVideoUrl(placementMacros)
            // Any non-blank ORIGINAL_VIDEO_URL or MAIN_STREAM marks the ad as video, whatever its
            // format.
            adKind = if (videoUrl != null) AdAssetType.VIDEO else AdAssetType.NORMAL

            when {
                adKind == AdAssetType.VIDEO -> {
                    data = buildVideoJson(videoUrl, placementMacros)
                    dataType = AdDataType.JSON
                    // Full-screen formats stop here with the video JSON; other formats fall
                    // through to the native or HTML steps.
                    if (adFormat.isFullScreenFormat()) return@resolve
                }
            }

            if (adFormat == AdFormat.NATIVE &&
                ValueFilter.isClassAvailable("com.vungle.ads.NativeAd") &&
                ad is NativeAd
            ) {
                // Privacy assets come from the same resolved ad unit; without them no native JSON
                // is built, but any video JSON set above stays.
                val assets = getPrivacyMacros(adUnit)
                if (assets == null) {
                    sendDebugEvent(ad, assetsEventSent, "waterfall_missing_assets")
                    return@resolve
                }
                dataType = AdDataType.JSON
                data = buildNativeJson(ad, placementMacros, assets)
                // The native JSON has no video field, so one is added here, but only for values
                // that start with http.
                if (!videoUrl.isNullOrBlank() && videoUrl.startsWith("http")) {
                    data?.put("videoUrl", videoUrl)
                }
                return@resolve
            }

            // Fallback when neither the video nor the native path returned: the creative's HTML is
            // read, and typed MRAID unless video JSON was built for it (a banner keeps that type).
            if (adKind != AdAssetType.VIDEO) dataType = AdDataType.MRAID
            setHtmlFromMacros(placementMacros)

        }
    }

    private fun setHtmlFromMacros(macros: Map<String, String>) {
        // When compression is flagged (true, ignoring case), only EC_HTML is used; otherwise
        // ADM_HTML wins, and EC_HTML is the fallback when ADM_HTML is blank.
        val prepared: String? = if (macros["EC_HTML_COMPRESS"].equals("true", true)) {
            ValueFilter.decompress(macros["EC_HTML"])
        } else {
            var htmlRaw = macros["ADM_HTML"]
            if (htmlRaw.isNullOrBlank()) {
                htmlRaw = macros["EC_HTML"]?.ifBlank { null }
            }
            htmlRaw?.let { ValueFilter.normalize(it) }?.ifBlank { null }
        }

        val result: String? = resolveExperienceTag(macros, prepared)
        // The result is checked again because resolveExperienceTag can return its unusable input
        // unchanged.
        html = if (!isUnusableTag(result)) result else null
    }

    private fun resolveExperienceTag(macros: Map<String, String>, current: String?): String? {
        var tag = current
        // Usable HTML from the macros takes precedence; the experience JSON is read only as a
        // fallback.
        if (!isUnusableTag(tag)) return tag
        val experienceRaw = macros["AD_EXPERIENCE"] ?: return tag
        val experienceJson = ExperienceParser.parse(experienceRaw) ?: return tag

        // The first choice is the end card's meta html inside the state machine.
        val statemachineHtml = experienceJson
            .optJSONObject("statemachine")
            ?.optJSONObject("states")
            ?.optJSONObject("endcard_0")
            ?.optJSONObject("meta")
            .let(::extractHtml)
        if (!isUnusableTag(statemachineHtml)) return statemachineHtml

        // The second choice is component 1, else component 0; for example, an array of one
        // component uses index 0 and an array of three uses index 1.
        val componentsHtml = when (val components = experienceJson.opt("components")) {
            is JSONObject -> components.optJSONObject("1") ?: components.optJSONObject("0")
            is JSONArray -> if (components.length() > 1) {
                components.optJSONObject(1)
            } else if (components.length() > 0) {
                components.optJSONObject(0)
            } else null

            else -> null
        }.let(::extractHtml)

        // When neither candidate is usable, the original tag is returned, and setHtmlFromMacros
        // then rejects it.
        if (!isUnusableTag(componentsHtml)) tag = componentsHtml

        return tag
    }

    // A tag is unusable when empty, a bare URL, or lacking the dynamic div.
    private fun isUnusableTag(tag: String?): Boolean =
        tag.isNullOrBlank() || isUrl(tag) || isMissingDynamicDiv(tag)

    /**
     * Missing keys give empty text from optString; blank values and the literal text null are both
     * treated as absent.
     */
    private fun extractHtml(json: JSONObject?): String? =
        json?.optString("html")
            ?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * CTA_BUTTON_URL wins; a store URL is built from APP_STORE_ID only when CTA_BUTTON_URL is
     * missing or blank.
     */
    private fun getCtaUrl(macros: Map<String, String?>): String? {
        val ctaUrl = macros["CTA_BUTTON_URL"]?.ifBlank { null }
        if (ctaUrl != null) return ctaUrl
        return macros["APP_STORE_ID"]?.ifBlank { null }?.let { DynamicHtmlHelper.buildStoreUrl(it) }
    }

    private fun getIconUrl(macros: Map<String, Any?>): String? {
        // setOf keeps insertion order, so APP_ICON is tried before MAIN_IMAGE, and the first URL
        // found in either is used.
        val keys = setOf("APP_ICON", "MAIN_IMAGE")
        for (key in keys) {
            val value = UrlExtractor.getUrlsOrEmpty(macros[key]).firstOrNull()
            if (value != null) return value
        }
        return null
    }

    private fun getVideoUrl(macros: Map<String, String?>): String? {
        // ORIGINAL_VIDEO_URL is tried first; for example, with it blank and MAIN_STREAM set,
        // MAIN_STREAM is returned.
        val keys = setOf("ORIGINAL_VIDEO_URL", "MAIN_STREAM")
        for (key in keys) {
            val value = macros[key]?.ifBlank { null }
            if (value != null) return value
        }
        return null
    }

    private fun buildNativeJson(
        ad: NativeAd,
        macros: Map<String, String?>,
        assets: Map<String, Any?>
    ): JSONObject = JSONObject().apply {
        putIfPresent("landingPage", getCtaUrl(macros))
        putIfPresent("title", ad.getAdTitle())
        putIfPresent("description", ad.getAdBodyText())
        putIfPresent("iconUrl", getIconUrl(assets))
    }

    /**
     * Unlike the native builder, this one takes the icon straight from APP_ICON without URL
     * extraction.
     */
    private fun buildVideoJson(videoUrl: String?, macros: Map<String, String?>): JSONObject =
        JSONObject().apply {
            putIfPresent("videoUrl", videoUrl)
            putIfPresent("landingPage", getCtaUrl(macros))
            putIfPresent("iconUrl", macros["APP_ICON"])
            putIfPresent("description", macros["APP_LONG_DESCRIPTION"])
        }

    /**
     * Null, blank and the literal text null are skipped, so the JSON never carries empty
     * placeholder fields.
     */
    private fun JSONObject.putIfPresent(key: String, value: String?) {
        val cleaned = value?.takeIf { it.isNotBlank() && it != "null" }
        if (cleaned != null) put(key, cleaned)
    }

    /**
     * Only http and https schemes count; any other text, such as markup, is not treated as a URL.
     */
    private fun isUrl(content: String?): Boolean =
        content != null && (URLUtil.isHttpUrl(content) || URLUtil.isHttpsUrl(content))
}
