package p.haeg.search

import com.appharbr.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * The base of the extractors that read an ad's creative. A caller starts extraction with
 * loadFromAdView whichever extractor it holds; one that works under processAd gets it from there.
 * getAdType() is the asset type for some extractors and the request type for others.
 */
abstract class AdContentBase<T> {

    open fun loadFromAdView(adView: WeakReference<T>) = processAd(adView)

    open fun processAd(adView: WeakReference<T>) {}

    abstract fun getCreativeId(): String?

    open fun getAdId(): String? = null

    abstract fun getAdType(): Enum<*>?

    open fun getAdRequestType(): AdRequestType? = null

    open fun getAdKind(): AdAssetType = AdAssetType.UNKNOWN

    open fun getDataType(): AdDataType? = null

    open fun getAdDataType(): AdDataType = AdDataType.UNKNOWN

    abstract fun getData(): JSONObject?

    /**
     * The end-card HTML with the dynamic div in place, or null.
     */
    abstract fun injectDynamicDiv(): String?

    open fun getSessionId(): String? = null

    open fun refresh() {}

    open fun reset() {}

    open fun clear() {}

    open fun release() {}
}
