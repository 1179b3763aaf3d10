package app.util

import org.json.JSONObject

/** org.json helpers for bid tokens. */
object JsonUtils {
    /** Copies every key of [source] into [target], replacing same-named values. */
    fun merge(target: JSONObject, source: JSONObject) {
        source.keys().forEach { key -> target.put(key, source.get(key)) }
    }

    /** Puts [value], or JSON null for a null value (org.json's put would drop the key). */
    fun put(json: JSONObject, key: String, value: Any?) {
        json.put(key, value ?: JSONObject.NULL)
    }
}
