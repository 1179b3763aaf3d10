/*
 * Passes a native ad's trackers to the ImpressionTracker dispatcher. Impression URLs go straight
 * through and the dispatcher's result is returned. A click sends the action's click trackers along
 * with parameters mapped from the click event.
 */
package tracking

import ads.creative.AdClickEvent
import ads.creative.ClickThroughTarget
import app.tracking.mapping.toClickEventParams
import core.ImpressionTracker
import core.ViewBinder

/** Sends a native ad's trackers over HTTP through the SDK's tracker. */
class HttpHeaderStore(private val dispatcher: ImpressionTracker) : ViewBinder {
    override fun trackImpression(impressionTrackers: List<String>): Boolean =
        dispatcher.sendImpressions(impressionTrackers)

    override fun trackClick(action: ClickThroughTarget.Native, event: AdClickEvent) {
        dispatcher.sendUrls(action.getClickTrackers(), event.toClickEventParams())
    }
}
