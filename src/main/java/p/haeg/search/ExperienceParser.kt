package p.haeg.search

import org.json.JSONObject

object ExperienceParser {

    /**
     * The text as a JSON object, or null when it is not one.
     */
    fun parse(text: String): JSONObject? = try {
        JSONObject(text)
    } catch (e: Exception) {
        null
    }
}
