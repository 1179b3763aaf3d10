package core

import ads.creative.AdClickEvent
import ads.creative.ClickThroughTarget

/** Sends tracker URLs (with their macros filled) and opens click-throughs. */
interface ImpressionTracker {
    /** False when there was nothing to send. */
    fun sendImpressions(impressionTrackers: List<String>): Boolean

    fun sendUrls(urls: List<String>, macros: Map<String, String>)

    fun openLink(link: ClickThroughTarget, event: AdClickEvent?)
}

/** The fullscreen ad's tracker sink: an [ImpressionTracker] that also sends redirection trackers. */
interface TrackerSink : ImpressionTracker {
    fun sendTrackers(trackers: List<String>, macros: Map<String, String>)

    fun openLinkWithTracking(link: ClickThroughTarget.Fullscreen, event: AdClickEvent?)
}

/** The video tracker of one video: fires its VAST tracking events from the player's reports. */
interface AdRenderer {
    fun setPlaying(playing: Boolean)

    fun setMuted(muted: Boolean)

    fun onProgress(progress: ads.creative.PlaybackProgress)
}
