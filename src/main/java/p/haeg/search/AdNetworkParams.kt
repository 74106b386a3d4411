package p.haeg.search

import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

/**
 * An ad handed to the library: the ad object, its network's config and its format, and the params
 * that a factory registers for it.
 */
class AdNetworkParams(val adObject: Any?, val adConfig: AdNetworkConfig, val adFormat: AdFormat) {
    private var registered: WeakReference<Any?>? = null

    /**
     * The ad, held weakly, as a factory registered it; null before that.
     */
    val adParams: WeakReference<Any?>?
        get() = registered

    fun setAdParams(adParams: WeakReference<Any?>) {
        registered = adParams
    }
}
