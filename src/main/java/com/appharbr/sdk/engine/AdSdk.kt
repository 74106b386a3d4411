package com.appharbr.sdk.engine

/**
 * The ad SDKs whose ads are inspected.
 */
enum class AdSdk {
    MAX, ADMOB, GAM, ADMOST, GRAVITE, YANDEX, VUNGLE
}
