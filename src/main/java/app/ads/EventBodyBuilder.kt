/*
 * Turns one diagnostic event into the JSON object sent as a request body. Each event field goes
 * under its own snake_case key. The tags map becomes a nested object whose values are converted
 * one by one.
 */
package app.ads

import app.telemetry.DiagnosticEvent
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A diagnostic event as the diagnostics endpoint takes it: its fields and its tags. */
class EventBodyBuilder {
    fun build(event: DiagnosticEvent): JsonObject = buildJsonObject {
        put("id", event.id)
        put("creation_date", event.creationDate)
        put("name", event.name)
        put("sdk_session_id", event.sdkSessionId)
        put("sdk_init_date", event.sdkInitDate)
        put("extra_init_debug", event.extraInitDebug)
        put("ad_placement", event.adPlacement)
        put("bid_id", event.bidId)
        put("campaign_id", event.campaignId)
        put("tags", JsonObject(event.tags.mapValues { (_, value) -> toJson(value) }))
    }

    /**
     * Only numbers and booleans keep their JSON type. Null becomes JSON null, and any other value,
     * such as a list, is sent as its toString text.
     */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
