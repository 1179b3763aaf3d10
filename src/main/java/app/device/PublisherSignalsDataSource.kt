package app.device

import util.BooleanToInt

/**
 * The publisher's signals for this process: one JSON payload and custom values, kept in memory
 * and shared by every component (SharedComponents holds the one instance).
 */
class PublisherSignalsDataSource {
    private val sourceId = BooleanToInt.generateUuid()

    @Volatile
    private var payload: String? = null
    private val values = mutableMapOf<String, Any?>()

    fun readPayload(): String? = payload

    fun storePayload(payload: String?) {
        this.payload = payload
    }

    fun getValues(): Map<String, Any?> = synchronized(values) { values.toMap() }

    fun saveValues(values: Map<String, Any?>) {
        synchronized(this.values) { this.values.putAll(values) }
    }

    fun removeValue(blobId: String?) {
        synchronized(values) { values.remove(blobId) }
    }

    fun getSourceId(): String = sourceId
}
