package com.appharbr.sdk.engine.adformat

/**
 * How an ad's creative is delivered: JSON metadata or MRAID HTML.
 */
enum class AdDataType {
    UNKNOWN, JSON, MRAID
}
