package p.haeg.search

import android.util.Base64
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

/**
 * Tells which values a search skips and which classes are present, and decodes ad payload text.
 */
object ValueFilter {

    /**
     * Values never worth descending: text, numbers, booleans, characters and classes.
     */
    @JvmStatic
    fun isExcluded(value: Any): Boolean = value is CharSequence || value is Number ||
            value is Boolean || value is Char || value is Class<*>

    fun isClassAvailable(name: String): Boolean = try {
        Class.forName(name, false, ValueFilter::class.java.classLoader)
        true
    } catch (e: Throwable) {
        false
    }

    /**
     * Decodes the ad payload's own encoding, base64 of gzip. Null when the text is blank or not so
     * encoded.
     */
    fun decompress(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return try {
            GZIPInputStream(ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)))
                .bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uncompressed markup as it is used: trimmed, or null when blank.
     */
    fun normalize(value: String): String? = value.trim().ifEmpty { null }
}
