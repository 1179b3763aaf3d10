package common

import app.parsing.PayloadParser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The component's JSON codec for ad requests and responses. */
class JsonConverter(val json: Json)

/** Ad data that the publisher hands in beside the SDK's own (read by the privacy repository). */
interface AdDataProvider

class AdDataProviderImpl : AdDataProvider

/** Parses payloads with the SDK's JSON; anything but a JSON object is a failure. */
class LogSinkImpl : PayloadParser {
    override fun parse(payload: String): Result<JsonObject> =
        runCatching { util.BooleanToInt.json().parseToJsonElement(payload).jsonObject }
}
