package p.haeg.search

import java.lang.ref.WeakReference

/**
 * What a factory returns: the adapter for one ad. It runs its network's extractor, content, on the
 * ad registered through the params, and hands it on to the caller.
 */
abstract class AdLoader(adNetworkParams: AdNetworkParams, val content: AdContentBase<Any?>) {
    init {
        content.loadFromAdView(adNetworkParams.adParams ?: WeakReference(null))
    }
}
