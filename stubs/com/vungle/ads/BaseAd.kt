// Stand-in for the Vungle ads SDK's BaseAd (an ad service's SDK, not rebuilt). It carries what a
// loaded ad carries for the extractor to find by reflection: the creative id, the placement id
// and the ad unit with its macro maps. The caller gives it all its data.
package com.vungle.ads

open class BaseAd(val placementId: String, private val creativeId: String?, private val adUnit: AdUnit?) {
    fun getCreativeId(): String? = creativeId
}
