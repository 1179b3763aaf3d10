package app.webview

import android.content.Context
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader

/** A WebView with its settings as single calls, and markup loaded under the asset host. */
open class WebViewBase(context: Context) : WebView(context) {

    fun setJavaScriptEnabled(enabled: Boolean) {
        settings.javaScriptEnabled = enabled
    }

    fun setZoomEnabled(enabled: Boolean) {
        settings.setSupportZoom(enabled)
        settings.builtInZoomControls = enabled
    }

    fun setFileAndContentAccessEnabled(enabled: Boolean) {
        settings.allowFileAccess = enabled
        settings.allowContentAccess = enabled
    }

    fun setAutoPlayMediaEnabled(enabled: Boolean) {
        settings.mediaPlaybackRequiresUserGesture = !enabled
    }

    /** Loads HTML markup; its relative URLs (mraid.js) resolve against the asset host. */
    fun loadData(markup: String) {
        loadDataWithBaseURL(BASE_URL, markup, "text/html", "utf-8", null)
    }

    /** The origins a document-start script runs in: every page this view loads. */
    fun allowedOriginRules(): Set<String> = setOf("*")

    private companion object {
        const val BASE_URL = "https://${WebViewAssetLoader.DEFAULT_DOMAIN}/"
    }
}
