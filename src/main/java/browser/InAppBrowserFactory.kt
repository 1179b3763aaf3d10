package browser

import android.app.Activity
import android.app.Dialog
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import core.ViewBinder
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowser
import logging.Logger
import navigation.ExternalLinkNavigator
import utils.parseLink

/** Builds the in-app browser pages that native ad clicks open. */
class InAppBrowserFactory {
    /** pageIndex counts the links the ad opened before this one. */
    fun create(
        activity: Activity,
        pageIndex: Int,
        url: String,
        postClickTrackers: List<String>,
        adTracker: ViewBinder,
        externalLinkNavigator: ExternalLinkNavigator,
    ): AdnInAppBrowser = InAppBrowser(activity, pageIndex, url, postClickTrackers, adTracker, externalLinkNavigator)
}

/**
 * A full-screen web page over the activity. Showing it sends the post-click trackers; links that
 * need an app leave for that app.
 */
private class InAppBrowser(
    private val activity: Activity,
    private val pageIndex: Int,
    override val url: String,
    private val postClickTrackers: List<String>,
    private val adTracker: ViewBinder,
    private val externalLinkNavigator: ExternalLinkNavigator,
) : AdnInAppBrowser {
    override fun show() {
        Logger.info("In-app browser page $pageIndex: $url")
        val page = WebView(activity).apply {
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val link = request.url.toString()
                    if (!parseLink(link).requiresExternalApp) return false
                    externalLinkNavigator.openExternally(link)
                    return true
                }
            }
            loadUrl(this@InAppBrowser.url)
        }
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(page)
            show()
        }
        adTracker.trackImpression(postClickTrackers)
    }
}
