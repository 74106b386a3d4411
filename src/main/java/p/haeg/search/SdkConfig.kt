package p.haeg.search

/**
 * Settings of the searches.
 */
object SdkConfig {
    /**
     * How many search paths the shared cache keeps.
     */
    val cacheSize: Int = 32
}
