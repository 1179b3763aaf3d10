package p.haeg.vungle

/** An event of the [EventBus]; each instance is its own event. */
class EventType
