/*
 * Watches a WebView's loading, errors and navigations, and turns them into a one-shot load outcome
 * plus a debounced stream of page events. Requests go through an asset loader, so the page's first
 * mraid.js reference is served from the app's assets. A load counts as finished at onPageFinished
 * unless deferPageFinish is set; in that case the page must navigate to a load-success or
 * load-error host. Load errors and renderer crashes report failures, and every navigation is
 * cancelled and handled here instead.
 */
package app.mraid

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import app.util.Debouncer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import errors.AdError
import errors.ErrorCode

internal class MraidWebViewClient(
    context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : WebViewClientCompat() {

    private val mutableLoadResults = MutableSharedFlow<Result<Any>>()
    val loadResults: SharedFlow<Result<Any>> = mutableLoadResults
    private val assetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(context.applicationContext))
        .build()
    // Events are debounced per key
    private val debouncer = Debouncer<LoadEvent>(scope, 500L) { event -> event.key }
    val eventFlow = debouncer.flow

    private var mraidInjected = false
    var deferPageFinish: Boolean = false
    var pendingScript: String? = null

    private fun rewriteRequestUri(request: WebResourceRequest): Uri {
        val url = request.url.toString()
        // Only the first request containing mraid.js is redirected; later matches pass through
        // unchanged, and non-asset hosts get null from the asset loader, so they load normally.
        if (!mraidInjected && url.contains("mraid.js")) {
            mraidInjected = true
            return Uri.parse("https://appassets.androidplatform.net/adn_mraid.js")
        }
        return Uri.parse(url)
    }

    private fun handleNavigation(uri: Uri) {
        when (uri.host) {
            "load-success" -> {
                notifyLoaded()
                return
            }

            "load-error" -> {
                // A missing error parameter and a parse failure both appear as "unknown" in the
                // message.
                val reason = runCatching { uri.getQueryParameter("error") }.getOrNull()
                emitError(
                    AdError(
                        ErrorCode.WebviewLoadError,
                        "Load error: ${reason ?: "unknown"} (url=$uri)"
                    )
                )
                return
            }
        }
        // Any other host goes to LoadEvent.fromUri, and a null result drops the navigation without
        // any event.
        LoadEvent.fromUri(uri)?.let { event ->
            debouncer.submit(event)
        }
    }
    private fun notifyLoaded() {
        emit(Result.success(Unit))
    }
    private fun emitError(error: AdError) {
        emit(Result.failure(error))
    }

    private fun emit(result: Result<Any>) {
        // The first outcome wins: once the flag is set, later successes or errors from any
        // callback are ignored.
        if (loadEventSent) return
        loadEventSent = true
        // Emitting is a suspend call, so it is launched in the scope from these non-suspending
        // callbacks.
        scope.launch { mutableLoadResults.emit(result) }
    }
    private var loadEventSent = false

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (deferPageFinish) return
        notifyLoaded()
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        emitError(
            AdError(
                ErrorCode.WebviewLoadError,
                "WebView load failed (code=$errorCode, description=$description, url=$failingUrl)"
            )
        )

    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        emitError(
            AdError(
                ErrorCode.WebviewLoadError,
                "WebView render process gone (didCrash=${detail?.didCrash()})"
            )
        )
        // Returning true tells WebView the crash was handled, so the app process is not killed
        // with the renderer.
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        return runCatching { assetLoader.shouldInterceptRequest(rewriteRequestUri(request)) }.getOrNull()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The pending script runs once, on the first page start after it is set, and is then
        // cleared so later page starts don't re-run it.
        pendingScript?.let {
            pendingScript = null
            view?.evaluateJavascript(it, null)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        Log.d("WebView", "OverrideUrlLoading: $uri")
        handleNavigation(uri)
        // Returning true stops the WebView from navigating, so page-signalled URLs act only as
        // messages.
        return true
    }
}
