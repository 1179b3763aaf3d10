/*
 * Supplies the HTTP engine and the user agent string used by HttpClientProvider. The user agent is
 * the WebView default. Any exception from reading it is replaced with a fixed fallback string.
 */
package belrarex

import android.content.Context
import android.webkit.WebSettings
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig

internal object UserAgentProvider {

    // Engine override; while null a new engine is created on each request.
    private var engineCache: HttpClientEngine? = null

    fun getDefaultEngine(): HttpClientEngine {
        return createEngine()
    }

    /**
     * Returns engineCache when it is set, and otherwise a new CIO engine built with
     * configureEngine.
     */
    private fun createEngine(): HttpClientEngine = engineCache ?: CIO.create(::configureEngine)

    fun getUserAgent(context: Context): String =
        readUserAgent(context)

    /**
     * runCatching catches any Throwable from WebSettings, so this method always returns a string.
     */
    private fun readUserAgent(context: Context): String =
        kotlin.runCatching { WebSettings.getDefaultUserAgent(context) }
            .getOrElse { FALLBACK_USER_AGENT }

    private const val FALLBACK_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 12; Pixel 6 Build/SD1A.210817.023; wv) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/94.0.4606.71 " +
            "Mobile Safari/537.36"

    // The engine keeps its default configuration.
    private fun configureEngine(config: CIOEngineConfig) {
    }
}
