package utils

import android.net.Uri

/** A click-through link; any scheme but http and https (a store or app deeplink) needs its app. */
class ParsedLink(val uri: Uri) {
    val requiresExternalApp: Boolean get() = uri.scheme?.lowercase() !in setOf("http", "https")
}

fun parseLink(url: String): ParsedLink = ParsedLink(Uri.parse(url))
