package p.haeg.vungle

/** A callback for an event, kept so that it can be subscribed and unsubscribed as one. */
class EventSubscription<T>(private val event: EventType, private var callback: ((T) -> Unit)?) {
    fun event(): EventType = event

    fun callback(): ((T) -> Unit)? = callback

    /** Drops the callback once it is unsubscribed. */
    fun release() {
        callback = null
    }
}
