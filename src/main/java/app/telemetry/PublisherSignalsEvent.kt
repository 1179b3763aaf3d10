/*
 * Bundles merged publisher signals with their creation time and session.
 */
package app.telemetry

import kotlinx.serialization.json.JsonObject

internal data class PublisherSignalsEvent(
    val payload: JsonObject,
    val createdAt: String,
    val sessionContext: SessionContext
)
