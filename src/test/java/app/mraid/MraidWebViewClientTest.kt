package app.mraid

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import errors.AdError
import errors.ErrorCode
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MraidWebViewClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val webView = WebView(context)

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
        val result = async(start = CoroutineStart.UNDISPATCHED) { client.stateFlow.first() }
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
        val error = resultAfter("mraid://load-error?error=missing%20image").exceptionOrNull() as AdError

        assertEquals(ErrorCode.WebviewLoadError, error.error)
        assertTrue(error.message!!.contains("missing image"))
    }
}
