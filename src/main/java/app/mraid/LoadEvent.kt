package app.mraid

import android.net.Uri

/** An MRAID call that a creative makes by navigating to mraid://<call>. */
sealed class LoadEvent(val key: String) {
    data class Open(val url: String?) : LoadEvent("open")

    data object Close : LoadEvent("close")

    companion object {
        /** The call a navigation stands for, or null for any other URI. */
        fun fromUri(uri: Uri): LoadEvent? = when (uri.host) {
            "open" -> Open(uri.getQueryParameter("url"))
            "close" -> Close
            else -> null
        }
    }
}
