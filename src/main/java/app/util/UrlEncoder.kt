package app.util

import android.webkit.URLUtil
import java.net.URLEncoder

object UrlEncoder {
    /** A data: URL, content already encoded into the URL. */
    fun isEncoded(value: String): Boolean = value.trimStart().startsWith("data:")

    fun isWebUrl(value: String): Boolean = URLUtil.isNetworkUrl(value.trim())

    /** A tracker macro value encoded for a URL's query (UTF-8, form encoding). */
    fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
