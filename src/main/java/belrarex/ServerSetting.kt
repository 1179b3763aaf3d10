package belrarex

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.Url

/**
 * The one setting that points the SDK's servers elsewhere: the system property [PROPERTY], a base
 * URL such as http://127.0.0.1:8080, read when the component is built. While it is set, every
 * request of the SDK's HTTP client goes to that origin, keeping its own path and query; unset,
 * the URLs that the code names are used as they are.
 */
object ServerSetting {
    const val PROPERTY = "io.adn.sdk.server"

    fun read(): String? = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }

    fun redirect(config: HttpClientConfig<*>, baseUrl: String) {
        val target = Url(baseUrl)
        config.install(createClientPlugin("ServerSetting") {
            onRequest { request, _ ->
                request.url.protocol = target.protocol
                request.url.host = target.host
                request.url.port = target.port
            }
        })
    }
}
