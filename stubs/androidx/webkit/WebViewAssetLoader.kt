// Stand-in for androidx.webkit.WebViewAssetLoader (Google's AndroidX WebKit library, not served
// from Maven Central): answers requests to https://appassets.androidplatform.net/<path> from the
// path handlers it was built with, for instance from the app's assets.
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.net.URLConnection

class WebViewAssetLoader private constructor(private val handlers: List<Pair<String, PathHandler>>) {

    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    /** Serves files from the app's assets folder. */
    class AssetsPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String): WebResourceResponse? = runCatching {
            val mimeType = if (path.endsWith(".js")) "text/javascript" else URLConnection.guessContentTypeFromName(path)
            WebResourceResponse(mimeType, null, context.assets.open(path))
        }.getOrNull()
    }

    class Builder {
        private val handlers = mutableListOf<Pair<String, PathHandler>>()

        fun addPathHandler(path: String, handler: PathHandler): Builder = apply { handlers += path to handler }

        fun build(): WebViewAssetLoader = WebViewAssetLoader(handlers.toList())
    }

    /** The handler's answer for a URL on the asset host under one of its paths, else null. */
    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.host != DEFAULT_DOMAIN) return null
        val path = url.path ?: return null
        val (prefix, handler) = handlers.firstOrNull { path.startsWith(it.first) } ?: return null
        return handler.handle(path.removePrefix(prefix))
    }

    companion object {
        const val DEFAULT_DOMAIN = "appassets.androidplatform.net"
    }
}
