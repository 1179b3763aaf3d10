package core

import logging.Logger

/** The publisher signals sink before the SDK is initialized: it drops the events. */
class FallbackSettings(private val settings: TrackingSettings) : ViewFactory {
    override fun initialize() = Unit

    override fun onEvent(eventJson: String) {
        if (settings.debug) Logger.d("FallbackSettings", "SDK not initialized, signals event dropped")
    }
}
