/*
 * Writes each event as one INFO record of its level, tag, message and data, with the error
 * attached when given.
 */
package p.haeg.search

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Records debug events in the "p.haeg.search.debug" log.
 */
object DebugLogger {
    private val logger = Logger.getLogger("p.haeg.search.debug")

    fun log(error: Throwable?, level: LogLevel, tag: String, message: String, data: DebugEventData) {
        logger.log(Level.INFO, "$level $tag $message $data", error)
    }
}
