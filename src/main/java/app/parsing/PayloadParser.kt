package app.parsing

import kotlinx.serialization.json.JsonObject

/** Parses a publisher-signals payload into a JSON object. */
interface PayloadParser {
    fun parse(payload: String): Result<JsonObject>
}
