package core

import org.json.JSONObject

/** Turns a bid token's JSON into the token string: compact, or readable for debugging. */
interface TokenCodec {
    fun encode(json: JSONObject): String

    fun encodeReadable(json: JSONObject): String
}
