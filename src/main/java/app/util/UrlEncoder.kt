package app.util

import android.webkit.URLUtil

object UrlEncoder {
    /** A data: URL, content already encoded into the URL. */
    fun isEncoded(value: String): Boolean = value.trimStart().startsWith("data:")

    fun isWebUrl(value: String): Boolean = URLUtil.isNetworkUrl(value.trim())
}
