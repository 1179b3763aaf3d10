package app.mraid

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import errors.AdError
import errors.ErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MraidWebViewClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val webView = WebView(context)

    /**
     * A main-frame GET request with no headers and no gesture, so the URL is the only thing that
     * differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The load result the client reports after the creative navigates to [url]. */
    private fun resultAfter(url: String): Result<Any> = runBlocking {
        val client = MraidWebViewClient(context, this)
        // UNDISPATCHED runs the collector at once, up to its first suspension, so it is already
        // waiting on loadResults when the navigation below emits. A dispatched start would only
        // queue it on the runBlocking loop, and the emission could come before anyone collects.
        val result = async(start = CoroutineStart.UNDISPATCHED) { client.loadResults.first() }
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
        result.await()
    }

    @Test
    fun servesMraidJsAndReportsLoadSuccess() {
        val client = MraidWebViewClient(context)
        val script = client.shouldInterceptRequest(webView, request("https://ads.test/creative/mraid.js"))!!
        assertTrue(script.data.bufferedReader().readText().contains("window.mraid"))

        assertTrue(resultAfter("mraid://load-success").isSuccess)
    }

    @Test
    fun reportsLoadError() {
        // The error parameter arrives URL-encoded ("missing%20image"), and the message is expected
        // to hold the decoded text.
        val error = resultAfter("mraid://load-error?error=missing%20image").exceptionOrNull() as AdError

        assertEquals(ErrorCode.WebviewLoadError, error.error)
        assertTrue(error.message!!.contains("missing image"))
    }

    @Test
    fun markupLoadsIntoTheWebViewWithTheAnalyticsBridge() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = MraidAdContent(PlacementType.Interstitial, trackingScript = "window.bridgeReady = true")
        val markup = "<html><script src=\"mraid.js\"></script><h1>Play</h1></html>"
        // loadMarkup runs on the main dispatcher, so nothing happens until the main looper is
        // idled on the next line.
        val load = CoroutineScope(Dispatchers.Main).async { content.loadMarkup(activity, markup) }
        // Idling runs the queued coroutine until loadMarkup waits for the page, and by then the
        // view exists and the markup has been handed over.
        shadowOf(Looper.getMainLooper()).idle()

        val view = content.view as WebView
        val shadow = shadowOf(view)
        // The markup must reach loadDataWithBaseURL unchanged.
        assertEquals(markup, shadow.lastLoadDataWithBaseURL.data)
        assertTrue(shadow.getJavascriptInterface("ADNPlayableAnalytics") is JsBridge)
        // What the platform WebView calls as the page loads.
        shadow.webViewClient.onPageStarted(view, null, null)
        // The tracking script has to be evaluated at page start, before onPageFinished is called.
        assertEquals("window.bridgeReady = true", shadow.lastEvaluatedJavascript)
        shadow.webViewClient.onPageFinished(view, null)
        // Idles again so the coroutine that onPageFinished resumed can finish.
        shadowOf(Looper.getMainLooper()).idle()

        // isCompleted is checked first, so the runBlocking await cannot block on a load that has
        // not finished.
        assertTrue(load.isCompleted && runBlocking { load.await() }.isSuccess)
    }
}
