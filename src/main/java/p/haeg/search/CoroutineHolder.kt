package p.haeg.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the scope that work off the caller's thread runs in for the life of the app.
 */
object CoroutineHolder {
    val appScope = ScopeHolder(CoroutineScope(SupervisorJob() + Dispatchers.Default))

    class ScopeHolder(private val scope: CoroutineScope) {
        fun scope(): CoroutineScope = scope
    }
}
