package core

import ads.creative.AdClickEvent
import ads.creative.ClickThroughTarget

/** The native ad's tracker: sends its impression and click trackers. */
interface ViewBinder {
    /** False when there was nothing to send. */
    fun trackImpression(impressionTrackers: List<String>): Boolean

    /** Sends the click action's click trackers, their macros filled from the click. */
    fun trackClick(action: ClickThroughTarget.Native, event: AdClickEvent)
}
