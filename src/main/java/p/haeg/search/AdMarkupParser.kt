/*
 * Pulls ad content out of the string form of an ad view. loadFromAdView parses that string as
 * JSON, then sends either an inline "adMarkup" string to parseAdJson or the first ad of a
 * decompressed "adunit" to parseAdMarkup. Both paths set the shared fields creativeId, assetType
 * and adDataType, and build adData through buildVideoMetadata, which calls the image and
 * landing-URL resolvers. Only the ad-unit path for non-video, non-native markup fills
 * processedHtml, through setMarkupHtml and resolveExperienceTag. The getters report these fields,
 * injectDynamicDiv rewrites the stored HTML, and reset clears part of the state.
 */
package p.haeg.search

import android.webkit.URLUtil
import com.appharbr.sdk.engine.adformat.AdDataType
import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses JSON ad markup and exposes the end-card HTML and ad metadata
 * for downstream processing.
 */
internal class AdMarkupParser(private val adFormat: AdFormat) : AdContentBase<Any?>() {

    /**
     * End-card HTML chosen by setMarkupHtml. It stays null unless a candidate passes
     * isBlankOrInvalid, and injectDynamicDiv overwrites it with its own result on each call.
     */
    private var processedHtml: String? = null
    /**
     * Metadata object that each buildVideoMetadata run replaces as a whole; parseAdJson then adds
     * the root keys it lacks. A non-null value here stops loadFromAdView from parsing again.
     */
    private var adData: JSONObject? = null
    private var adViewKey: String? = null

    /**
     * Set only on the ad-unit path, from the markup's "id"; parseAdJson leaves it null.
     */
    private var adId: String? = null
    /**
     * Starts empty so that the first loadFromAdView parses. reset does not clear it, so once it
     * holds a non-blank id, later loadFromAdView calls skip parsing even after reset.
     */
    private var creativeId: String = ""

    /**
     * Both stay UNKNOWN until a parse path runs; reset leaves them at their last values.
     */
    private var adDataType: AdDataType = AdDataType.UNKNOWN
    private var assetType: AdAssetType = AdAssetType.UNKNOWN

    /**
     * Initial request type by format; parseAdJson may move interstitial and rewarded to the _2
     * variants. For other formats this value is never returned, because getAdRequestType answers
     * those formats without reading it.
     */
    private var requestType = when (adFormat) {
        AdFormat.INTERSTITIAL -> AdRequestType.INTERSTITIAL_AD_JSON
        AdFormat.REWARDED -> AdRequestType.REWARDED_AD_JSON
        else -> AdRequestType.NATIVE_AD
    }

    /**
     * Field names the parser accepts. Several fields have camel-case, snake-case and short
     * spellings (creativeId, creative_id, crid), and the resolvers try them in a fixed order.
     */
    companion object {
        private const val KEY_AD_MARKUP = "adMarkup"
        private const val KEY_AD_MARKUP_SNAKE = "ad_markup"
        private const val KEY_ADUNIT = "adunit"
        private const val KEY_CREATIVE_ID = "creativeId"
        private const val KEY_CREATIVE_ID_SNAKE = "creative_id"
        private const val KEY_CREATIVE_ID_SHORT = "crid"
        private const val KEY_ID = "id"
        private const val KEY_ADS = "ads"
        private const val KEY_ADM = "adm"
        private const val KEY_ADM_HTML = "ADM_HTML"
        private const val KEY_EC_HTML = "EC_HTML"
        private const val KEY_VIDEO_URL = "videoUrl"
        private const val KEY_VIDEO_URL_SNAKE = "video_url"
        private const val KEY_ORIGINAL_VIDEO_URL = "ORIGINAL_VIDEO_URL"
        private const val KEY_VIDEO_SOURCE = "videoSource"
        private const val KEY_NATIVE = "native"
        private const val KEY_ASSETS = "assets"
        private const val KEY_ICON = "icon"
        private const val KEY_IMAGE = "image"
        private const val KEY_MAIN_IMAGE = "mainImage"
        private const val KEY_ICON_URL = "iconUrl"
        private const val KEY_IMAGE_LINK = "image_link"
        private const val KEY_TRACKING_URLS = "trackingUrls"
        private const val KEY_LANDING_PAGE = "landingPage"
        private const val KEY_CTA_BUTTON_URL = "ctaButtonUrl"
        private const val KEY_TEMPLATE_SETTINGS = "template_settings"
        private const val KEY_CACHEABLE_REPLACEMENTS = "cacheable_replacements"
        private const val KEY_NORMAL_REPLACEMENTS = "normal_replacements"
        private const val KEY_APP_NAME = "APP_NAME"
        private const val KEY_APP_DESCRIPTION = "APP_DESCRIPTION"
        private const val KEY_APP_STORE_ID = "APP_STORE_ID"
        private const val KEY_APP_ICON = "APP_ICON"
        private const val KEY_MAIN_IMAGE_KEY = "MAIN_IMAGE"
        private const val KEY_EC_HTML_COMPRESS = "EC_HTML_COMPRESS"
        private const val KEY_TEMPLATE_TYPE = "template_type"
        private const val KEY_CTA_BUTTON_URL_KEY = "CTA_BUTTON_URL"
        private const val KEY_AD_MARKET_ID = "ad_market_id"
        private const val KEY_APP_STORE_ID_CAMEL = "appStoreId"
        private const val KEY_AD_BODY = "adBody"
        private const val KEY_AD_TITLE = "adTitle"
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_BODY = "body"
        private const val KEY_APP_LONG_DESCRIPTION = "APP_LONG_DESCRIPTION"
        private const val KEY_AD_EXPERIENCE = "AD_EXPERIENCE"
        private const val KEY_STATEMACHINE = "statemachine"
        private const val KEY_STATES = "states"
        private const val KEY_ENDCARD_0 = "endcard_0"
        private const val KEY_META = "meta"
        private const val KEY_COMPONENTS = "components"
        private const val KEY_HTML = "html"
        private const val KEY_TITLE = "title"
        private const val KEY_URL = "url"
        private const val TEMPLATE_TYPE_NATIVE = "native"
        /**
         * Marker used twice: isMissingDynamicDiv tests HTML against it, and injectDynamicDiv
         * injects into it.
         */
        private const val DIV_DYNAMIC = "<div id=\"dynamic\"></div>"
    }

    /**
     * Parses only while no creative id has been found and no metadata has been built. Every
     * exception from the parse steps is swallowed here, so a malformed ad view leaves the fields
     * as they were.
     */
    override fun loadFromAdView(adView: WeakReference<Any?>) {
        // Kotlin's Any?.toString() turns a cleared reference into the text "null" instead of
        // throwing, so that text reaches ExperienceParser.parse.
        adViewKey = adView.get().toString()
        if (creativeId.isBlank() && adData == null) {
            try {
                val adExp = if (adViewKey != null) ExperienceParser.parse(adViewKey!!) else null
                // An inline markup string counts only if it is non-blank and not the literal text
                // "null".
                val adm = adExp?.optString(KEY_AD_MARKUP, "")
                    ?.takeIf { it.isNotBlank() && it != "null" }
                if (adm != null) {
                    parseAdJson(adm)
                } else {
                    // Fallback path: the ad-unit text is decompressed first, then parsed. Only the
                    // first element of its "ads" array is used, and only that element's
                    // "ad_markup" object.
                    val adUnit = ValueFilter.decompress(adExp?.optString(KEY_ADUNIT))
                    if (!adUnit.isNullOrBlank()) {
                        // takeIf skips an empty "ads" array, so optJSONObject(0) is reached only
                        // when at least one element exists.
                        ExperienceParser.parse(adUnit)?.optJSONArray(KEY_ADS)?.takeIf { it.length() != 0 }?.let { arr ->
                            arr.optJSONObject(0)?.optJSONObject(KEY_AD_MARKUP_SNAKE)?.let { parseAdMarkup(it) }
                        }
                    }
                }
            } catch (ignored: Exception) { }
        }
    }

    /**
     * Handles the inline-JSON path. It marks the data as JSON, picks the _2 request types, finds a
     * video URL through a chain of fallbacks, builds the metadata, then merges in each root key
     * that adData lacks. Any exception is logged, and fields set before the throw keep their
     * values.
     */
    private fun parseAdJson(adMarkup: String) {
        try {
            adDataType = AdDataType.JSON

            requestType = when (adFormat) {
                AdFormat.INTERSTITIAL -> AdRequestType.INTERSTITIAL_AD_JSON_2
                AdFormat.REWARDED -> AdRequestType.REWARDED_AD_JSON_2
                else -> requestType
            }

            // Markup that does not parse yields an empty object, so the steps below still run, on
            // no fields.
            val root = ExperienceParser.parse(adMarkup) ?: JSONObject()

            creativeId = resolveCreativeId(root)

            val videoSource = root.optJSONObject(KEY_VIDEO_SOURCE)
            // Video URL order is videoUrl, then video_url; each is kept only if filterUrl accepts
            // it as an http(s) URL.
            var videoUrlCandidate = filterUrl(root.optString(KEY_VIDEO_URL))
                ?: filterUrl(root.optString(KEY_VIDEO_URL_SNAKE))
            if (videoUrlCandidate.isNullOrBlank() && videoSource != null) {
                videoUrlCandidate = videoSource.keys().asSequence()
                    .mapNotNull { key ->
                        videoSource.opt(key)?.let { value ->
                            if (value is String && value.endsWith(".mp4", ignoreCase = true)) {
                                filterUrl(value)
                            } else null
                        }
                    }
                    .firstOrNull()
            }

            // Use lazy fallback for video source if it is not a direct child
            if (videoUrlCandidate.isNullOrBlank() && videoSource == null) {
                // Runs only when there is no direct videoSource. If one exists but holds no usable
                // .mp4, this lookup is skipped and only the ORIGINAL_VIDEO_URL step below is
                // tried.
                val lazyVideoSource = LazyValueResolver.resolve {
                    LazyValueResolver.lookup(root, KEY_VIDEO_SOURCE) as JSONObject?
                }
                videoUrlCandidate = lazyVideoSource?.let { vs ->
                    vs.keys().asSequence()
                        .mapNotNull { key ->
                            vs.opt(key)?.let { value ->
                                if (value is String && value.endsWith(".mp4", ignoreCase = true)) {
                                    filterUrl(value)
                                } else null
                            }
                        }
                        .firstOrNull()
                }
            }

            // Fall back to the original video URL
            if (videoUrlCandidate.isNullOrBlank()) {
                videoUrlCandidate = LazyValueResolver.resolve {
                    filterUrl(LazyValueResolver.lookup(root, KEY_ORIGINAL_VIDEO_URL) as String?)
                }
            }

            // The asset type depends only on whether any step above found a URL.
            assetType = if (!videoUrlCandidate.isNullOrBlank()) AdAssetType.VIDEO else AdAssetType.NORMAL
            buildVideoMetadata(root, videoUrlCandidate)

            // Copies root keys into adData without overwriting. If APP_NAME gave title "Y" and the
            // root also has "title":"X", adData keeps "Y". Keys that buildVideoMetadata never
            // writes, such as "trackingUrls", are copied with their raw values.
            val iter = root.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                val data = adData
                if (data != null && !data.has(key)) {
                    data.put(key, root.opt(key))
                }
            }

        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }


    /**
     * Handles the ad-unit path and picks one of three outcomes. A native template gives NORMAL and
     * JSON with no video and no HTML. A video ad gives VIDEO and JSON with metadata that includes
     * the URL. Anything else gives NORMAL and MRAID with HTML from setMarkupHtml; that branch does
     * not call buildVideoMetadata, so adData is left as it was.
     */
    private fun parseAdMarkup(adMarkup: JSONObject) {
        creativeId = resolveCreativeId(adMarkup)
        adId = adMarkup.optString(KEY_ID, "")

        val templateType = adMarkup.optString(KEY_TEMPLATE_TYPE, "")
        // Exact, case-sensitive match on "native". It comes before any video lookup, so a native
        // template is never classed as video, even if it carries a video URL.
        if (templateType == TEMPLATE_TYPE_NATIVE) {
            assetType = AdAssetType.NORMAL
            adDataType = AdDataType.JSON
            buildVideoMetadata(adMarkup, null)
            return
        }

        // Determine if this is a video ad
        var videoUrl = filterUrl(adMarkup.optString(KEY_VIDEO_URL))
            ?: filterUrl(adMarkup.optString(KEY_VIDEO_URL_SNAKE))

        // If no video URL found directly, try lazy fallback
        if (videoUrl.isNullOrBlank()) {
            // Unlike parseAdJson, this path does not look inside videoSource; only the direct keys
            // and ORIGINAL_VIDEO_URL are tried.
            videoUrl = LazyValueResolver.resolve {
                filterUrl(LazyValueResolver.lookup(adMarkup, KEY_ORIGINAL_VIDEO_URL) as String?)
            }
        }

        if (!videoUrl.isNullOrBlank()) {
            assetType = AdAssetType.VIDEO
            buildVideoMetadata(adMarkup, videoUrl)
            adDataType = AdDataType.JSON
            return
        }

        assetType = AdAssetType.NORMAL
        adDataType = AdDataType.MRAID
        setMarkupHtml(adMarkup)
    }

    /**
     * Picks the HTML for the markup branch of parseAdMarkup and stores it in processedHtml. It
     * stores null when no candidate passes isBlankOrInvalid.
     */
    private fun setMarkupHtml(adMarkup: JSONObject) {
        // Prefer "adm", then "adMarkup"; decompress when flagged
        val rawAdm = adMarkup.optString(KEY_ADM).takeIf { it.isNotBlank() && it != "null" }
            ?: adMarkup.optString(KEY_AD_MARKUP).takeIf { it.isNotBlank() && it != "null" }

        var decodedAdm = rawAdm?.let {
            // The flag counts when it is JSON true or the string "true" in any case. Compressed
            // text goes through ValueFilter.decompress; other text goes through
            // ValueFilter.normalize.
            val compressed = adMarkup.optBoolean("isCompressed", false) ||
                    adMarkup.optString("isCompressed").equals("true", true)
            if (compressed) ValueFilter.decompress(it) else ValueFilter.normalize(it)
        }

        // Fall back to the HTML from the template's normal replacements
        if (isBlankOrInvalid(decodedAdm)) {
            // Also runs when adm decoded to a bare http(s) URL, or to HTML that fails the
            // dynamic-div test, not only when it is empty.
            val templateSettings = adMarkup.optJSONObject(KEY_TEMPLATE_SETTINGS)
            val normalReplacements = templateSettings?.optJSONObject(KEY_NORMAL_REPLACEMENTS)
            // ADM_HTML wins over EC_HTML; each must be non-blank and not the text "null".
            val ecRaw = normalReplacements?.optString(KEY_ADM_HTML)
                ?.takeIf { it.isNotBlank() && it != "null" }
                ?: normalReplacements?.optString(KEY_EC_HTML)?.takeIf { it.isNotBlank() && it != "null" }
            if (!ecRaw.isNullOrBlank()) {
                // Uses its own flag, EC_HTML_COMPRESS, read in the same two ways as isCompressed
                // above.
                val ecCompressed = normalReplacements?.optBoolean(KEY_EC_HTML_COMPRESS, false) == true ||
                        normalReplacements?.optString(KEY_EC_HTML_COMPRESS)?.equals("true", true) == true
                decodedAdm = if (ecCompressed) {
                    ValueFilter.decompress(ecRaw)
                } else {
                    ValueFilter.normalize(ecRaw)
                }
            }
        }

        // resolveExperienceTag returns its input when nothing better is found, and that input may
        // still be invalid, so the result is checked again before it is stored.
        val tag = resolveExperienceTag(adMarkup, decodedAdm)
        processedHtml = if (!isBlankOrInvalid(tag)) {
            tag
        } else {
            null
        }
    }

    private fun isHttpUrl(content: String?): Boolean {
        return content != null && (
            URLUtil.isHttpUrl(content) || URLUtil.isHttpsUrl(content)
        )
    }

    /**
     * True for null or blank text, for a bare http(s) URL, and for text for which
     * DynamicHtmlHelper.injectIntoDiv returns null.
     */
    private fun isBlankOrInvalid(tag: String?): Boolean {
        return tag.isNullOrBlank() || isHttpUrl(tag) || isMissingDynamicDiv(tag)
    }

    private fun filterUrl(value: String?): String? {
        if (value == null || value.isBlank() || value == "null") return null
        if (!isHttpUrl(value)) return null
        return value
    }

    /**
     * Runs the real injection only to test its result; the injected text is discarded.
     */
    private fun isMissingDynamicDiv(adTag: String): Boolean {
        return DynamicHtmlHelper.injectIntoDiv(adTag, DIV_DYNAMIC) == null
    }

    /**
     * Tries the given HTML, then the AD_EXPERIENCE of normal_replacements, then that of
     * cacheable_replacements, and returns the first one that passes isBlankOrInvalid.
     */
    private fun resolveExperienceTag(root: JSONObject, html: String?): String? {
        if (!isBlankOrInvalid(html)) return html
        // Without template_settings, the input is returned as it is, even if invalid.
        val templateSettings = root.optJSONObject(KEY_TEMPLATE_SETTINGS) ?: return html

        val fromNormal = resolveEndcardMeta(
            templateSettings.optJSONObject(KEY_NORMAL_REPLACEMENTS)?.opt(KEY_AD_EXPERIENCE)
        )
        if (!isBlankOrInvalid(fromNormal)) return fromNormal

        val fromCache = resolveEndcardMeta(
            templateSettings.optJSONObject(KEY_CACHEABLE_REPLACEMENTS)?.opt(KEY_AD_EXPERIENCE)
        )
        if (!isBlankOrInvalid(fromCache)) return fromCache

        return html
    }

    /**
     * Accepts an experience given as an object or as JSON text. Anything else, or text that does
     * not parse, yields null.
     */
    private fun resolveEndcardMeta(rawExp: Any?): String? {
        val rootObj = when (rawExp) {
            is JSONObject -> rawExp
            is String -> ExperienceParser.parse(rawExp)
            else -> null
        } ?: return null

        // The end-card HTML sits at statemachine.states.endcard_0.meta.html; if any level is
        // missing, this is null.
        val endcardMeta = rootObj
            .optJSONObject(KEY_STATEMACHINE)
            ?.optJSONObject(KEY_STATES)
            ?.optJSONObject(KEY_ENDCARD_0)
            ?.optJSONObject(KEY_META)

        val stateHtml = getHtmlField(endcardMeta)
        if (!isBlankOrInvalid(stateHtml)) return stateHtml

        val components = rootObj.opt(KEY_COMPONENTS)
        // The component fallback prefers the second entry: key "1" over "0" for an object, and
        // index 1 over 0 for an array. If key "1" holds an object without html, "0" is not tried,
        // because optJSONObject("1") was non-null.
        val linearHtml = when (components) {
            is JSONObject ->
                getHtmlField(components.optJSONObject("1") ?: components.optJSONObject("0"))
            is JSONArray ->
                when {
                    // For example, an array of three components uses element 1, an array of one
                    // uses element 0, and an empty array gives null.
                    components.length() > 1 -> getHtmlField(components.optJSONObject(1))
                    components.length() > 0 -> getHtmlField(components.optJSONObject(0))
                    else -> null
                }
            else -> null
        }

        return if (!isBlankOrInvalid(linearHtml)) linearHtml else null
    }

    /**
     * Treats a missing, blank or "null" html value as absent.
     */
    private fun getHtmlField(html: JSONObject?): String? {
        val htmlValue = html?.optString(KEY_HTML)
        return if (!htmlValue.isNullOrBlank() && htmlValue != "null") htmlValue else null
    }

    /**
     * Builds a fresh metadata object from template replacements and root fields, inside
     * LazyValueResolver.resolve, and stores it in adData. Only fields that resolved to non-blank
     * values are included.
     */
    private fun buildVideoMetadata(root: JSONObject, videoUrl: String? = null) {
        LazyValueResolver.resolve {
            val templateSettings = root.optJSONObject(KEY_TEMPLATE_SETTINGS)
            val normalReplacements = templateSettings?.optJSONObject(KEY_NORMAL_REPLACEMENTS)
            val cacheableReplacements = templateSettings?.optJSONObject(KEY_CACHEABLE_REPLACEMENTS)

            // Title order is APP_NAME from normal_replacements, then root title, then adTitle.
            val title = normalReplacements?.optString(KEY_APP_NAME)?.takeIf { it.isNotBlank() && it != "null" }
                ?: root.optString(KEY_TITLE).takeIf { it.isNotBlank() && it != "null" }
                ?: root.optString(KEY_AD_TITLE).takeIf { it.isNotBlank() && it != "null" }

            // Description order is APP_DESCRIPTION, then APP_LONG_DESCRIPTION, then root
            // description, adBody and body.
            val description = normalReplacements?.optString(KEY_APP_DESCRIPTION)?.takeIf { it.isNotBlank() && it != "null" }
                ?: normalReplacements?.optString(KEY_APP_LONG_DESCRIPTION)?.takeIf { it.isNotBlank() && it != "null" }
                ?: root.optString(KEY_DESCRIPTION).takeIf { it.isNotBlank() && it != "null" }
                ?: root.optString(KEY_AD_BODY).takeIf { it.isNotBlank() && it != "null" }
                ?: root.optString(KEY_BODY).takeIf { it.isNotBlank() && it != "null" }

            val landingPage = resolveLandingUrl(normalReplacements, root)

            val imageLink = resolveImageUrl(cacheableReplacements, root)

            // Collect the non-empty tracking URLs
            val trackersArray = JSONArray()
            // Drops blank and "null" entries from trackingUrls; other entries are kept as strings
            // without any URL check.
            val trackingUrls = root.optJSONArray(KEY_TRACKING_URLS)
            if (trackingUrls != null) {
                for (i in 0 until trackingUrls.length()) {
                    val value = trackingUrls.optString(i)
                    if (value.isNotBlank() && value != "null") {
                        trackersArray.put(value)
                    }
                }
            }

            val adData = JSONObject()
            if (!landingPage.isNullOrBlank()) {
                adData.put(KEY_LANDING_PAGE, landingPage)
            }
            if (!description.isNullOrBlank()) {
                adData.put(KEY_DESCRIPTION, description)
            }
            if (!title.isNullOrBlank()) {
                adData.put(KEY_TITLE, title)
            }
            // The same image URL is stored under both image_link and iconUrl.
            if (!imageLink.isNullOrBlank()) {
                adData.put(KEY_IMAGE_LINK, imageLink)
                adData.put(KEY_ICON_URL, imageLink)
            }
            if (videoUrl != null) {
                adData.put(KEY_VIDEO_URL, videoUrl)
            }
            if (trackersArray.length() > 0) {
                adData.put("trackers", trackersArray)
            }
            // Replaces any earlier adData; parseAdJson's key merge runs after this step.
            this.adData = adData
        }
    }

    /**
     * Tries creativeId as a string or integer, then creative_id, then crid, then two lazy lookups.
     * It returns "" if none gives a non-blank, non-"null" value. For example, {"creativeId":123}
     * gives "123", and {"creativeId":1.5,"crid":"abc"} gives "abc", because a decimal matches
     * neither branch.
     */
    private fun resolveCreativeId(root: JSONObject): String {
        return LazyValueResolver.resolve {
            var value: String? = when (val raw = root.opt(KEY_CREATIVE_ID)) {
                is String -> raw
                is Int, is Long -> raw.toString()
                else -> null
            }?.takeIf { it.isNotBlank() && it != "null" }

            if (value != null) {
                return@resolve value
            }
            // optString also turns numbers into text, so these two keys accept numeric ids.
            value = root.optString(KEY_CREATIVE_ID_SNAKE).takeIf { it.isNotBlank() && it != "null" }
                ?: root.optString(KEY_CREATIVE_ID_SHORT).takeIf { it.isNotBlank() && it != "null" }
            if (!value.isNullOrBlank()) {
                return@resolve value
            }

            // The lazy lookup is tried first as an integer, then as a string.
            LazyValueResolver.resolve<String?> {
                when (val raw = LazyValueResolver.lookup(root, KEY_CREATIVE_ID) as Int?) {
                    null -> null
                    else -> raw.takeIf { it.toString().isNotBlank() && it.toString() != "null" }?.toString()
                }
            }?.let { return@resolve it }

            LazyValueResolver.resolve {
                (LazyValueResolver.lookup(root, KEY_CREATIVE_ID) as String?)
                    ?.takeIf { it.isNotBlank() && it != "null" }
            }?.let { return@resolve it }

            ""
        } ?: ""
    }

    /**
     * Image lookup order: the cacheable APP_ICON url, then the MAIN_IMAGE url; root icon, then
     * image or mainImage; native assets; root iconUrl, then image_link; asset lookups by key; lazy
     * lookups of iconUrl, then icon. Each candidate must pass filterUrl.
     */
    private fun resolveImageUrl(
        cacheableReplacements: JSONObject?,
        root: JSONObject
    ): String? {
        return LazyValueResolver.resolve {
            // Start with direct parsing from cacheable replacements
            var candidate: String? = cacheableReplacements?.optJSONObject(KEY_APP_ICON)?.optString(KEY_URL)
            candidate = candidate?.let { filterUrl(it) }
            if (candidate.isNullOrBlank()) {
                val mainUrl = cacheableReplacements?.optJSONObject(KEY_MAIN_IMAGE_KEY)?.optString(KEY_URL)
                candidate = mainUrl?.let { filterUrl(it) }
            }

            // Direct parsing from root object
            if (candidate.isNullOrBlank()) {
                val iconValue = root.opt(KEY_ICON)
                // mainImage is used only when image is absent; an invalid image value does not
                // fall through to mainImage.
                val imageValue = root.opt(KEY_IMAGE) ?: root.opt(KEY_MAIN_IMAGE)
                val iconCandidate = when (iconValue) {
                    is JSONObject -> iconValue.optString(KEY_URL)
                    is String -> iconValue
                    else -> null
                }
                candidate = iconCandidate?.let { filterUrl(it) }
                if (candidate.isNullOrBlank()) {
                    val imageCandidate = when (imageValue) {
                        is JSONObject -> imageValue.optString(KEY_URL)
                        is String -> imageValue
                        else -> null
                    }
                    candidate = imageCandidate?.let { filterUrl(it) }
                }
            }

            // Check native assets: an icon (type 1) wins, else the first main image (type 3)
            if (candidate.isNullOrBlank()) {
                val assets = root.optJSONObject(KEY_NATIVE)?.optJSONArray(KEY_ASSETS)
                if (assets != null) {
                    var main: String? = null
                    var icon: String? = null
                    var index = 0
                    // For example, images [type 3 A, type 1 B] give B, and [type 3 A, type 3 C]
                    // give A. Only the first main image is kept, and the loop stops at the first
                    // icon.
                    while (index < assets.length()) {
                        val imgObj = assets.optJSONObject(index)?.optJSONObject("img")
                        val url = imgObj?.optString(KEY_URL)?.let { filterUrl(it) }
                        // Entries without an img object, or with a URL that filterUrl rejects, are
                        // skipped whatever their type.
                        if (imgObj != null && !url.isNullOrBlank()) {
                            when (imgObj.optInt("type")) {
                                1 -> {
                                    icon = url
                                    break
                                }
                                3 -> if (main == null) main = url
                            }
                        }
                        index++
                    }
                    if (icon != null) candidate = icon else if (main != null) candidate = main
                }
            }

            // Check root-level URL fields
            if (candidate.isNullOrBlank()) {
                candidate = filterUrl(root.optString(KEY_ICON_URL))
                    ?: filterUrl(root.optString(KEY_IMAGE_LINK))
            }

            // Check assets by key
            if (candidate.isNullOrBlank()) {
                // getAssetString returns "" when nothing is found; filterUrl turns that into null,
                // so the ?: chain continues.
                candidate = filterUrl(getAssetString(root, KEY_APP_ICON))
                    ?: filterUrl(getAssetString(root, KEY_MAIN_IMAGE_KEY))
            }

            // Use lazy fallbacks only if direct parsing failed
            if (candidate.isNullOrBlank()) {
                candidate = LazyValueResolver.resolve {
                    filterUrl(LazyValueResolver.lookup(root, KEY_ICON_URL) as String?)
                } ?: LazyValueResolver.resolve {
                    filterUrl(LazyValueResolver.lookup(root, KEY_ICON) as String?)
                }
            }

            candidate
        }
    }

    /**
     * Landing URL order: CTA_BUTTON_URL from normal_replacements, then root landingPage, then root
     * ctaButtonUrl. Next comes a store URL from APP_STORE_ID, ad_market_id or appStoreId, then the
     * same keys through lazy lookups.
     */
    private fun resolveLandingUrl(
        normalReplacements: JSONObject?,
        root: JSONObject
    ): String? {
        return LazyValueResolver.resolve {
            // Start with direct parsing
            var candidate = normalReplacements?.optString(KEY_CTA_BUTTON_URL_KEY)?.let { filterUrl(it) }
            if (candidate.isNullOrBlank()) {
                // optString returns a non-null String, so the ?.let always runs, and the ?: falls
                // through only when filterUrl returns null.
                candidate = root.optString(KEY_LANDING_PAGE)?.let { filterUrl(it) }
                    ?: root.optString(KEY_CTA_BUTTON_URL)?.let { filterUrl(it) }
            }

            // Check store IDs using direct parsing
            if (candidate.isNullOrBlank()) {
                val storeId = normalReplacements?.optString(KEY_APP_STORE_ID)?.takeIf { it.isNotBlank() && it != "null" }
                    ?: root.optString(KEY_AD_MARKET_ID).takeIf { it.isNotBlank() && it != "null" }
                    ?: root.optString(KEY_APP_STORE_ID_CAMEL).takeIf { it.isNotBlank() && it != "null" }
                if (storeId != null) {
                    // The store URL comes from DynamicHtmlHelper.buildStoreUrl and, unlike the
                    // direct URLs, is not passed through filterUrl.
                    candidate = DynamicHtmlHelper.buildStoreUrl(storeId)
                }
            }

            // Use lazy fallbacks only if direct parsing failed
            if (candidate.isNullOrBlank()) {
                // The lazy store-id lookups below run only when all three lazy URL lookups return
                // null.
                candidate = LazyValueResolver.resolve {
                    filterUrl(LazyValueResolver.lookup(root, KEY_CTA_BUTTON_URL_KEY) as String?)
                } ?: LazyValueResolver.resolve {
                    filterUrl(LazyValueResolver.lookup(root, KEY_LANDING_PAGE) as String?)
                } ?: LazyValueResolver.resolve {
                    filterUrl(LazyValueResolver.lookup(root, KEY_CTA_BUTTON_URL) as String?)
                }

                // Check store IDs using lazy fallback
                if (candidate == null) {
                    val storeIdFromRoot = LazyValueResolver.resolve {
                        val storeId = LazyValueResolver.lookup(root, KEY_APP_STORE_ID) as String?
                        storeId?.takeIf { it.isNotBlank() && it != "null" }
                    }
                    candidate = storeIdFromRoot?.let { DynamicHtmlHelper.buildStoreUrl(it) }
                }

                // Last resort lazy fallback for market ID
                if (candidate == null) {
                    val marketId = LazyValueResolver.resolve {
                        val adMarketId = LazyValueResolver.lookup(root, KEY_AD_MARKET_ID) as String?
                        adMarketId?.takeIf { it.isNotBlank() && it != "null" }
                    }
                    candidate = marketId?.let { DynamicHtmlHelper.buildStoreUrl(it) }
                }
            }

            candidate
        }
    }

    /**
     * Returns a non-null string, which is "" when no value was found.
     */
    private fun getAssetString(root: JSONObject, key: String): String {
        val result = LazyValueResolver.resolve {
            val assetObj = LazyValueResolver.lookup(root, key) as JSONObject?
            // A URL found on an object value is not returned
            assetObj?.optString(KEY_URL)?.takeIf { it.isNotBlank() && it != "null" }

            val value = LazyValueResolver.lookup(root, key) as String?
            if (!value.isNullOrBlank() && value != "null") value else null
        }
        return result ?: ""
    }

    /**
     * Returns an empty string, not null, when no creative id was found.
     */
    override fun getCreativeId(): String? = creativeId

    override fun getAdId(): String? = adId

    override fun getAdType(): AdAssetType = assetType

    /**
     * Interstitial and rewarded report the stored request type, and native always reports
     * NATIVE_AD. Banner reports NATIVE_AD only for JSON data, otherwise null; other formats get
     * null.
     */
    override fun getAdRequestType(): AdRequestType? {
        return when (adFormat) {
            AdFormat.INTERSTITIAL, AdFormat.REWARDED -> requestType
            AdFormat.NATIVE -> AdRequestType.NATIVE_AD
            AdFormat.BANNER -> if (adDataType == AdDataType.JSON) AdRequestType.NATIVE_AD else null
            else -> null
        }
    }

    override fun getDataType(): AdDataType? = adDataType

    override fun getData(): JSONObject? = adData

    /**
     * Runs prepareHtml before injectIntoDiv and stores each result, so a second call works on the
     * already injected HTML rather than the first.
     */
    override fun injectDynamicDiv(): String? {
        processedHtml = DynamicHtmlHelper.prepareHtml(processedHtml)
        processedHtml = DynamicHtmlHelper.injectIntoDiv(processedHtml, DIV_DYNAMIC)
        return processedHtml
    }

    /**
     * Clears only the HTML, the metadata and the view string; creativeId, adId, assetType,
     * adDataType and requestType keep their values.
     */
    override fun reset() {
        processedHtml = null
        adData = null
        adViewKey = null
    }

    override fun release() { }
}
