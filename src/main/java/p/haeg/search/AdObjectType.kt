package p.haeg.search

/**
 * The keys under which the shared search cache keeps the field path to an ad object. The default
 * key is never cached.
 */
enum class AdObjectType {
    DEFAULT, VUNGLE_AD_UNIT, VUNGLE_PLACEMENT_TYPE, VUNGLE_PRIVACY_ICON_URL, YANDEX_INTERSTITIAL_OBJECT;

    companion object {
        @JvmStatic
        fun getDefault(): AdObjectType = DEFAULT
    }
}
