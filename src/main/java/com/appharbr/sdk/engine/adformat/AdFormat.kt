package com.appharbr.sdk.engine.adformat

enum class AdFormat {
    BANNER, NATIVE, INTERSTITIAL, REWARDED;

    /**
     * Interstitial and rewarded ads take the whole screen.
     */
    fun isFullScreenFormat(): Boolean = this == INTERSTITIAL || this == REWARDED
}
