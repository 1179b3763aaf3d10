package app.device

import java.util.UUID

/** The signals the publisher hands to the SDK: one raw payload and keyed values, kept in memory. */
class PublisherSignalsDataSource {
    private val sourceId = UUID.randomUUID().toString()
    private val values = LinkedHashMap<String, Any?>()

    @Volatile
    private var payload: String? = null

    fun readPayload(): String? = payload

    fun storePayload(value: String?) {
        payload = value
    }

    fun getValues(): Map<String, Any?> = synchronized(values) { LinkedHashMap(values) }

    fun saveValues(newValues: Map<String, Any?>) = synchronized(values) { values.putAll(newValues) }

    fun removeValue(key: String?) {
        synchronized(values) { values.remove(key) }
    }

    fun getSourceId(): String = sourceId
}
