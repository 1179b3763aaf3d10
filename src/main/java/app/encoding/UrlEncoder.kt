package app.encoding

import java.net.URLEncoder

/** Encodes tracker macro values for a URL's query (UTF-8, form encoding). */
object UrlEncoder {
    fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
