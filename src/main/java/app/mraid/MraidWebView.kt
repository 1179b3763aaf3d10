/*
 * Hosts ad content in a transparent, JavaScript-enabled WebView and turns the page-load outcome
 * into a Result that callers can suspend on. A single client handles loading and navigation, and
 * it also holds the fallback bridge script and the deferred-finish flag. Call injectBridge before
 * awaitScriptResult so that the bridge applies to the page being loaded.
 */
package app.mraid

import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.util.UrlEncoder
import app.webview.WebViewBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal class MraidWebView(context: Context) : WebViewBase(context) {

    private val client = MraidWebViewClient(context)

    init {
        initWebView()
    }

    private fun initWebView(){
        //web page debug toggle
        WebView.setWebContentsDebuggingEnabled(false)
        setJavaScriptEnabled(true)
        setZoomEnabled(false)
        setFileAndContentAccessEnabled(false)
        setAutoPlayMediaEnabled(true)
        setBackgroundColor(Color.TRANSPARENT)
        setWebViewClient(client)
    }


    val eventFlow get() = client.eventFlow

    suspend fun awaitScriptResult(
        script: String,
        deferPageFinish: Boolean
    ): Result<Any> = withContext(Dispatchers.Main) {
        runCatching {
            client.deferPageFinish = deferPageFinish

            // Encoded input or a web URL is navigated to; anything else is passed to loadData as
            // raw content.
            if (UrlEncoder.isEncoded(script) || UrlEncoder.isWebUrl(script)) {
                loadUrl(script)
            } else {
                loadData(script)
            }
            // Suspends until the client publishes its first load outcome; a failure is rethrown
            // here and captured in the returned Result.
            client.loadResults.first().getOrThrow()
        }
    }

    fun injectBridge(bridgeScript: String, bridge: JsBridge) {
        addJavascriptInterface(bridge, "ADNPlayableAnalytics")
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(this, bridgeScript, allowedOriginRules())
        } else {
            // Without document-start support, the script is handed to the client, which evaluates
            // it at the next page start.
            client.pendingScript = bridgeScript
        }
    }
}
