package p.haeg.search

import com.vungle.ads.BaseAd
import org.json.JSONObject

object AdJsonConverter {

    /**
     * The ad as JSON: its class, placement id and creative id.
     */
    fun convert(ad: BaseAd): JSONObject = JSONObject()
        .put("adClass", ad.javaClass.name)
        .put("placementId", ad.placementId)
        .put("creativeId", ad.getCreativeId())
}
