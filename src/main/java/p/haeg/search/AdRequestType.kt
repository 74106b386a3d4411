package p.haeg.search

/**
 * The kind of request an ad's content is reported under.
 */
enum class AdRequestType {
    INTERSTITIAL_AD_JSON, INTERSTITIAL_AD_JSON_2, REWARDED_AD_JSON, REWARDED_AD_JSON_2, NATIVE_AD
}
