/*
 * Supplies one Ktor HttpClient with a user agent, lenient JSON content negotiation, request and
 * socket timeouts and an optional server redirect. The engine, the user agent and the client are
 * each built once, on first use. Reading httpClient runs createClient, which pulls in the engine
 * and the user agent. The user agent read calls AppComponentHolder.get(), so the component must be
 * available by then.
 */
package belrarex

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import di.AppComponentHolder

internal class HttpClientProvider(private val server: String?) : AnalyticsComponent {

    private val userAgentLazy by lazy { UserAgentProvider.getUserAgent(AppComponentHolder.get().context) }

    private val engineLazy by lazy {
        UserAgentProvider.getDefaultEngine()
    }

    /**
     * One HttpClient exists per provider instance. It is built the first time httpClient is
     * read.
     */
    private val clientLazy by lazy { createClient() }

    private fun createClient(): HttpClient = HttpClient(engine) {
        configureClient(this)
    }

    private fun configureClient(config: HttpClientConfig<*>) {
        config.install(UserAgent) { agent = userAgent }
        config.install(ContentNegotiation) { json(Json { isLenient = true }) }
        // The same 30_000 ms limit is used for the whole request and for socket inactivity.
        config.install(HttpTimeout) { requestTimeoutMillis = REQUEST_TIMEOUT_MS; socketTimeoutMillis = REQUEST_TIMEOUT_MS }
        // A null server leaves the client's target unchanged. Only a non-null value is handed to
        // ServerSetting.redirect.
        server?.let { ServerSetting.redirect(config, it) }
    }

    override fun getHttpClient(): HttpClient = clientLazy

    private val engine get() = engineLazy

    private val userAgent get() = userAgentLazy

    companion object {
        private const val REQUEST_TIMEOUT_MS = 30_000L
    }
}
