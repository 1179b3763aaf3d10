package app.telemetry

import kotlinx.serialization.json.JsonObject
import app.repository.PublisherSignalsRepository
import core.SdkSessionRepository
import util.utcNow

/**
 * Builds publisher-signal events by merging the incoming payload over the stored one, then
 * stamping the current UTC time and the session info from the session repository.
 */
internal class PublisherSignalsEventFactory(
    private val publisherSignalsRepository: PublisherSignalsRepository,
    private val sdkSessionRepository: SdkSessionRepository
) {

    fun createEvent(payload: JsonObject): PublisherSignalsEvent {
        val mergedPayload = mergeSignals(payload)
        val createdAt = utcNow()
        val sessionContext = sdkSessionRepository.buildSessionInfo()

        return PublisherSignalsEvent(
            payload = mergedPayload,
            createdAt = createdAt,
            sessionContext = sessionContext
        )
    }

    // The given signals take precedence over the stored ones.
    private fun mergeSignals(signals: JsonObject): JsonObject {
        // With no stored payload, the incoming object is returned as is, without a new JsonObject.
        val mergedMap = publisherSignalsRepository.getPayload()?.plus(signals)
            ?: return signals

        return JsonObject(mergedMap)
    }
}
