package app.mraid

import android.app.Activity
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger

/**
 * An HTML or MRAID ad in its own [MraidWebView], made with the activity on the first load. With a
 * tracking script, the analytics bridge is injected before the page starts.
 */
internal class MraidAdContent(
    private val placementType: PlacementType,
    private val trackingScript: String?,
) : HtmlAdContent {
    private var webView: MraidWebView? = null
    private var isPlayable = false

    override val view: View? get() = webView

    override fun setPlayable(isPlayable: Boolean) {
        this.isPlayable = isPlayable
    }

    override suspend fun loadMarkup(activity: Activity, markup: String): Result<Unit> = load(activity, markup)

    override suspend fun loadUrl(activity: Activity, url: String): Result<Unit> = load(activity, url)

    private suspend fun load(activity: Activity, content: String): Result<Unit> = withContext(Dispatchers.Main) {
        val view = webView ?: MraidWebView(activity).also { created ->
            webView = created
            trackingScript?.let { script ->
                created.injectBridge(script, JsBridge(placementType) { Logger.d("ADNPlayableAnalytics", it) })
            }
        }
        // A playable tells when it is ready (load-success), so its page finish does not count.
        view.awaitScriptResult(content, deferPageFinish = isPlayable).map { }
    }
}
