// Stand-in for the ad unit that a loaded Vungle ad holds (an ad service's SDK, not rebuilt): the
// placement macros (SESSION_ID, ORIGINAL_VIDEO_URL, ADM_HTML, ...) and the asset macros (APP_ICON,
// MAIN_IMAGE, ...), as the caller gives them. Its text form starts with "AdUnit(".
package com.vungle.ads

data class AdUnit(val placementMacros: Map<String, String>, val assetMacros: Map<String, Any>? = null)
