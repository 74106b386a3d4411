package p.haeg.search

/**
 * Puts the dynamic div into an ad's HTML, right after the body's opening tag.
 */
object DynamicHtmlHelper {
    private val BODY_TAG = Regex("<body[^>]*>", RegexOption.IGNORE_CASE)

    /**
     * The HTML with div in place; unchanged when it holds div already. Null when the HTML has no
     * body to take it.
     */
    fun injectIntoDiv(html: String?, div: String): String? {
        if (html == null) return null
        if (html.contains(div)) return html
        val body = BODY_TAG.find(html) ?: return null
        return html.substring(0, body.range.last + 1) + div + html.substring(body.range.last + 1)
    }

    /**
     * The HTML trimmed for injection, or null when blank.
     */
    fun prepareHtml(html: String?): String? = html?.let(ValueFilter::normalize)

    fun buildStoreUrl(storeId: String): String = "https://play.google.com/store/apps/details?id=$storeId"
}
