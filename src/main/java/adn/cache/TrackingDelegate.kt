/*
 * Adapts an ImpressionTracker to TrackerSink by forwarding each call to the wrapped delegate;
 * Kotlin delegation covers any remaining ImpressionTracker members.
 */
package adn.cache

import ads.creative.AdClickEvent
import ads.creative.ClickThroughTarget
import ads.creative.ClickThroughTarget.Fullscreen
import app.tracking.mapping.toClickEventParams
import core.ImpressionTracker
import core.TrackerSink

class TrackingDelegate(
    private val delegate: ImpressionTracker
) : TrackerSink, ImpressionTracker by delegate {

    override fun sendImpressions(impressionTrackers: List<String>): Boolean {
        return delegate.sendImpressions(impressionTrackers)
    }

    override fun sendUrls(urls: List<String>, macros: Map<String, String>) {
        delegate.sendUrls(urls, macros)
    }

    override fun openLink(link: ClickThroughTarget, event: AdClickEvent?) {
        delegate.openLink(link, event)
    }

    override fun sendTrackers(trackers: List<String>, macros: Map<String, String>) {
        // Routed to the delegate's sendUrls with the same macros.
        delegate.sendUrls(trackers, macros)
    }

    override fun openLinkWithTracking(link: Fullscreen, event: AdClickEvent?) {
        // Opens the link first, then sends its redirection trackers with macros built from the
        // possibly null click event.
        delegate.openLink(link, event)
        delegate.sendUrls(link.redirectionTrackers, event.toClickEventParams())
    }
}
