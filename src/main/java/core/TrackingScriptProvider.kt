package core

/** The playable tracking script injected into HTML ads, or null while none is available. */
interface TrackingScriptProvider {
    fun getTrackingScript(): String?
}
