package core

import logging.Logger

/** Where publisher-signals events go (the event pipeline, or a fallback before there is one). */
interface ViewFactory {
    fun initialize()

    fun onEvent(eventJson: String)
}

/** The event tracking defaults: with [debug], events that have nowhere to go are logged. */
class TrackingSettings(val debug: Boolean = false)

/** The sink used while there is no event pipeline: events are dropped. */
class FallbackSettings(private val settings: TrackingSettings) : ViewFactory {
    override fun initialize() = Unit

    override fun onEvent(eventJson: String) {
        if (settings.debug) Logger.info("Tracking is not set up; dropped $eventJson")
    }
}

/** Responses kept between sessions. */
interface ResponseCache
