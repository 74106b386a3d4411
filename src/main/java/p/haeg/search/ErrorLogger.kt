package p.haeg.search

import java.util.logging.Level
import java.util.logging.Logger

/**
 * The one sink for errors that a search or parser catches and goes on after.
 */
object ErrorLogger {
    private val logger = Logger.getLogger("p.haeg.search")

    @JvmStatic
    fun log(t: Throwable) {
        logger.log(Level.WARNING, t.toString(), t)
    }
}
