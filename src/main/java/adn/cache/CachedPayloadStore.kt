/*
 * Wraps a publisher signals data source and keeps the parsed payload in memory, while values and
 * the source id pass straight through. getPayload and storePayload are synchronized on the
 * instance. Storing a payload clears the cache, so the next read parses the stored value again.
 */
package adn.cache

import app.device.PublisherSignalsDataSource
import app.parsing.PayloadParser
import app.repository.PublisherSignalsRepository
import kotlinx.serialization.json.JsonObject

class CachedPayloadStore(
    private val dataSource: PublisherSignalsDataSource,
    private val payloadParser: PayloadParser,
) : PublisherSignalsRepository {

    @Volatile
    private var cachedPayload: JsonObject? = null

    @Synchronized
    override fun getPayload(): JsonObject? {
        // A read that yields null or fails to parse returns null and caches nothing, so the next
        // call reads the data source again.
        return cachedPayload ?: dataSource.readPayload()
            ?.let { payloadParser.parse(it).getOrNull() }
            ?.also { cachedPayload = it }
    }

    override fun getValues(): Map<String, Any?> = dataSource.getValues()

    override fun getSourceId(): String = dataSource.getSourceId()

    // --- Mutation operations ---

    fun saveValues(values: Map<String, Any?>) = dataSource.saveValues(values)

    @Synchronized
    fun storePayload(payload: String?) {
        // The write comes first and the cache is cleared after it, so a later getPayload parses
        // the new payload rather than returning the previous one.
        dataSource.storePayload(payload)
        cachedPayload = null // Invalidate cache so next getPayload re-parses
    }

    fun removeValue(blobId: String?) = dataSource.removeValue(blobId)
}
