package app.repository

/** Publisher signals events that arrived before the pipeline was initialized, in order. */
class PendingQueue {
    private val events = mutableListOf<String>()

    @Synchronized
    fun enqueue(eventJson: String) {
        events.add(eventJson)
    }

    /** Returns the queued events and empties the queue. */
    @Synchronized
    fun drain(): List<String> = events.toList().also { events.clear() }
}
