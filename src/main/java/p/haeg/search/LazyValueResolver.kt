package p.haeg.search

import org.json.JSONArray
import org.json.JSONObject

object LazyValueResolver {

    /**
     * Runs block and gives its value, or null when it throws, so a failed cast reads as absent.
     */
    inline fun <T> resolve(block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        null
    }

    /**
     * The value under key anywhere in the nested JSON: an object's own key first, then its nested
     * objects and arrays in order. Null when no level has the key.
     */
    fun lookup(json: Any?, key: String): Any? {
        when (json) {
            is JSONObject -> {
                if (json.has(key)) return json.opt(key)
                for (name in json.keys()) lookup(json.opt(name), key)?.let { return it }
            }
            is JSONArray -> for (i in 0 until json.length()) lookup(json.opt(i), key)?.let { return it }
        }
        return null
    }
}
