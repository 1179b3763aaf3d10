// Stand-in for androidx.webkit.WebViewFeature (Google's AndroidX WebKit library, not served from
// Maven Central): tells which optional WebView features the device's WebView has. The platform
// WebView here has none of them.
package androidx.webkit

object WebViewFeature {
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean = false
}
