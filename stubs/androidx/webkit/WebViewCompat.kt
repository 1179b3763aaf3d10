// Stand-in for androidx.webkit.WebViewCompat (Google's AndroidX WebKit library, not served from
// Maven Central): the optional WebView calls; like the library, a call whose feature the WebView
// lacks (WebViewFeature) throws.
package androidx.webkit

import android.webkit.WebView

object WebViewCompat {
    @JvmStatic
    fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): Nothing =
        throw UnsupportedOperationException("${WebViewFeature.DOCUMENT_START_SCRIPT} is not supported by this WebView")
}
