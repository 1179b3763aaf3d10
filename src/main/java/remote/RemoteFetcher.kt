package remote

import app.api.InitRequest
import app.remote.RemoteInitConfigResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import util.BooleanToInt

/**
 * The SDK's HTTP access on the component's ktor client. A non-2xx answer is a failure.
 */
class RemoteFetcher(private val client: HttpClient) {
    private val json = BooleanToInt.json()

    /** GETs [url] and returns the body as text (a VAST document, for instance). */
    suspend fun fetch(url: String): String = check(url, client.get(url)).bodyAsText()

    /** POSTs the init request to the remote-config endpoint [url] and returns its config. */
    suspend fun postInit(url: String, body: InitRequest): RemoteInitConfigResponse =
        json.decodeFromString(RemoteInitConfigResponse.serializer(), post(url, json.encodeToString(InitRequest.serializer(), body)))

    /** Sends one event JSON to the events endpoint; a null event is sent as JSON null. */
    suspend fun sendEvent(eventJson: String?) {
        post(EVENTS_URL, eventJson ?: "null")
    }

    /** Sends a batch of publisher-signals payloads as one JSON array. */
    suspend fun sendBatch(payloads: List<JsonObject>) {
        post(SIGNALS_URL, JsonArray(payloads).toString())
    }

    /** Uploads a batch of diagnostic events as one JSON array. */
    suspend fun upload(events: List<JsonObject>) {
        post(DIAGNOSTICS_URL, JsonArray(events).toString())
    }

    private suspend fun post(url: String, body: String): String =
        check(url, client.post(url) { setBody(TextContent(body, ContentType.Application.Json)) }).bodyAsText()

    private fun check(url: String, response: HttpResponse): HttpResponse {
        if (!response.status.isSuccess()) throw RemoteException(url, response.status.value)
        return response
    }

    companion object {
        const val EVENTS_URL = "https://sdk-events.example/v1/events"
        const val SIGNALS_URL = "https://sdk-events.example/v1/signals"
        const val DIAGNOSTICS_URL = "https://sdk-events.example/v1/diagnostics"
    }
}

class RemoteException(val url: String, val status: Int) : Exception("HTTP $status from $url")
