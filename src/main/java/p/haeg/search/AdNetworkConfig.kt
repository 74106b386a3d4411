package p.haeg.search

import com.appharbr.sdk.engine.AdSdk

/**
 * A network's settings: its SDK and how deep to search for the ad unit, its placement macros and
 * its privacy (asset) macros.
 */
open class AdNetworkConfig(
    val sdk: AdSdk,
    val adUnitDetails: SearchParams? = null,
    val placementDetails: SearchParams? = null,
    val privacyDetails: SearchParams? = null
)
