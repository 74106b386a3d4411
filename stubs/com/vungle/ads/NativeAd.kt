// Stand-in for the Vungle ads SDK's NativeAd (an ad service's SDK, not rebuilt): a BaseAd with the
// title and body text that the caller gives it.
package com.vungle.ads

class NativeAd(
    placementId: String,
    creativeId: String?,
    adUnit: AdUnit?,
    private val title: String?,
    private val bodyText: String?
) : BaseAd(placementId, creativeId, adUnit) {
    fun getAdTitle(): String? = title

    fun getAdBodyText(): String? = bodyText
}
