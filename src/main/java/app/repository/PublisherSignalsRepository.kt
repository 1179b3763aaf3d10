package app.repository

import kotlinx.serialization.json.JsonObject

/** The publisher's signals as the SDK keeps them: the parsed payload and the custom values. */
interface PublisherSignalsRepository {
    fun getPayload(): JsonObject?

    fun getValues(): Map<String, Any?>

    fun getSourceId(): String
}
