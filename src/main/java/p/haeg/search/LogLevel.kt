package p.haeg.search

/**
 * The kinds of debug event.
 */
enum class LogLevel {
    DEBUG_VUNGLE
}
