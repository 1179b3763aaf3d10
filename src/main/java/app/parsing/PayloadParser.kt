package app.parsing

import kotlinx.serialization.json.JsonObject

/** Parses a publisher's JSON text; text that is not a JSON object is a failure. */
interface PayloadParser {
    fun parse(payload: String): Result<JsonObject>
}
