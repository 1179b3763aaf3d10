package io.adn.sdk

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric stand-in for the platform's part of a web view's page load: Robolectric's WebView
 * loads no page and calls none of its client's callbacks, so after each load this one tells the
 * view's client that the page started and finished, on the main looper, as the platform would.
 */
@Implements(WebView::class)
class PageFinishingWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String?) {
        super.loadUrl(url)
        finishPage(url)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        finishPage(baseUrl)
    }

    private fun finishPage(url: String?) {
        Handler(Looper.getMainLooper()).post {
            webViewClient?.onPageStarted(view, url, null)
            webViewClient?.onPageFinished(view, url)
        }
    }
}
