package p.haeg.search

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/** An ad whose text form is the given JSON. */
class JsonText(private val json: JSONObject) {
    override fun toString() = json.toString()
}

/** The ad payload's own encoding: base64 of gzip. */
fun gzipBase64(text: String): String {
    val bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }
    return Base64.getEncoder().encodeToString(bytes.toByteArray())
}

fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

const val DIV = "<div id=\"dynamic\"></div>"
