package app.batching

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Collects events into batches of [maxBatchSize]. A full batch goes to [onFlush] on [scope] at
 * once; [flush] sends what is pending, a partial batch. A failed send is logged and dropped.
 */
class EventBatcher<T>(
    private val maxBatchSize: Int,
    private val scope: CoroutineScope,
    private val onFlush: suspend (List<T>) -> Unit,
) {
    private val pending = mutableListOf<T>()

    fun add(event: T) {
        val batch = synchronized(pending) {
            pending.add(event)
            if (pending.size < maxBatchSize) return
            take()
        }
        send(batch)
    }

    fun flush() {
        val batch = synchronized(pending) { take() }
        if (batch.isNotEmpty()) send(batch)
    }

    private fun take(): List<T> = pending.toList().also { pending.clear() }

    private fun send(batch: List<T>) {
        scope.launch {
            runCatching { onFlush(batch) }.onFailure { Logger.error("EventBatcher", it) }
        }
    }
}
