package common

import app.parsing.PayloadParser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Parses publisher signals with kotlinx.serialization: malformed JSON or a non-object fails. */
class LogSinkImpl : PayloadParser {
    override fun parse(payload: String): Result<JsonObject> = runCatching {
        Json.parseToJsonElement(payload).jsonObject
    }
}
