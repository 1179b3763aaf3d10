package tracking

import ads.creative.PlaybackProgress
import ads.creative.VastLinearTracking
import ads.creative.VastOffset
import app.reporting.DiagnosticReporter
import core.AdRenderer
import di.AppComponentHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger

/** Sends tracker URLs with GET on the SDK's client, in the background of [scope]. */
class RequestSender(private val scope: CoroutineScope, private val diagnosticReporter: DiagnosticReporter) {
    fun send(urls: List<String>) {
        val fetcher = AppComponentHolder.get().remoteFetcher
        for (url in urls) {
            scope.launch { runCatching { fetcher.fetch(url) }.onFailure { Logger.error("RequestSender", it) } }
        }
    }
}

/**
 * The video tracker of one video ([assetUri]): fires its VAST tracking events from what the
 * player reports. Start, the quartiles, complete and each progress offset are sent once.
 */
class ImpressionTracker(
    private val assetUri: String,
    private val tracking: VastLinearTracking,
    private val sender: RequestSender,
) : AdRenderer {
    private var started = false
    private var playing = false
    private var muted: Boolean? = null
    private val sent = mutableSetOf<Any>()

    override fun setPlaying(playing: Boolean) {
        if (playing && !started) {
            started = true
            sender.send(tracking.creativeView + tracking.start)
        } else if (playing != this.playing && started) {
            sender.send(if (playing) tracking.resume else tracking.pause)
        }
        this.playing = playing
    }

    override fun setMuted(muted: Boolean) {
        // The first report is the initial state, not a change.
        if (this.muted != null && this.muted != muted) sender.send(if (muted) tracking.mute else tracking.unMute)
        this.muted = muted
    }

    override fun onProgress(progress: PlaybackProgress) {
        if (progress.durationMillis <= 0) return
        val percent = progress.positionMillis * 100 / progress.durationMillis
        once(25, percent >= 25, tracking.firstQuartile)
        once(50, percent >= 50, tracking.midpoint)
        once(75, percent >= 75, tracking.thirdQuartile)
        once(100, progress.positionMillis >= progress.durationMillis, tracking.complete)
        for (offsetUrl in tracking.progress) {
            val reached = when (val offset = offsetUrl.offset) {
                is VastOffset.Time -> progress.positionMillis >= offset.millis
                is VastOffset.Percent -> percent >= offset.percent
            }
            once(offsetUrl, reached, listOf(offsetUrl.url))
        }
    }

    private fun once(key: Any, reached: Boolean, urls: List<String>) {
        if (reached && sent.add(key)) sender.send(urls)
    }
}
