package remote

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/**
 * The SDK's HTTP access on the component's ktor client. A non-2xx answer is a failure.
 */
class RemoteFetcher(private val client: HttpClient) {
    /** GETs [url] and returns the body as text (a VAST document, for instance). */
    suspend fun fetch(url: String): String {
        val response = client.get(url)
        if (!response.status.isSuccess()) throw RemoteException(url, response.status.value)
        return response.bodyAsText()
    }
}

class RemoteException(val url: String, val status: Int) : Exception("HTTP $status from $url")
