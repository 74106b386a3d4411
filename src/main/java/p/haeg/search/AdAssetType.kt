package p.haeg.search

/**
 * Whether an ad's creative is a video or a normal (static) one.
 */
enum class AdAssetType {
    UNKNOWN, VIDEO, NORMAL
}
