package p.haeg.search

import com.appharbr.sdk.engine.AdSdk

/**
 * Which ad a debug event is about.
 */
data class DebugEventData(val placementId: String?, val adSdk: AdSdk)
