/*
 * Collects timing, counts and interaction state for one ad showing and turns them into an
 * AssetShowEvent snapshot. Callers start the clock with startTimer, feed progress, interaction and
 * click events, and end with recordClose or markSkipped before calling toSnapshot. The watched and
 * overrun values stay null until both a start and an end time exist. Visible and hidden intervals
 * are opened by markViewStart and recordClick and closed by flushTimers, and their totals are
 * subtracted from elapsed time. A skipped showing reports the SKIP close method with counters
 * zeroed and derived values null.
 */
package adn.cache

import ads.creative.AdInteractionEvent
import ads.creative.AssetShowEvent
import ads.creative.CloseMethod
import ads.view.AdViewEvents
import io.adn.sdk.publisher.AdnClickElement

class AdPlaybackMetrics(
    private val adId: String?,
    private val assetType: String,
    private val durationSeconds: Int,
) {
    // Core timing
    private var startTimeMs: Long? = null
    /**
     * Set by startTimer and read only by getOverrunSeconds.
     */
    private var deadlineMs: Long? = null
    private var endTimeMs: Long? = null
    private var finished: Boolean = false
    private var totalPlayedSeconds: Double = 0.0

    // Counters
    private var pauseCount: Int = 0
    private var measurementCount: Int = 0
    private var clickCount: Int = 0

    // View tracking
    private var viewStartMs: Long? = null
    private var hiddenStartMs: Long? = null
    private val viewDurations = mutableListOf<Double>()
    private val hiddenDurations = mutableListOf<Double>()
    /**
     * Running millisecond totals of closed view and hidden intervals, subtracted from elapsed time
     * by the watched and overrun getters.
     */
    private var viewAccumulatedMs: Long = 0
    private var hiddenAccumulatedMs: Long = 0

    // Video state
    private var hasStarted: Boolean = false
    private var muted: Boolean? = null

    // Optional fields
    private var startedAtMs: Long? = null
    private var endReason: String? = null
    private var closeMethod: CloseMethod = CloseMethod.USER

    // Computed getters
    private fun getWatchedSeconds(): Double? {
        if (finished) return null
        val start = startTimeMs ?: return null
        val end = endTimeMs ?: return null
        // Example: start 0, end 20000, 3000 ms of view time and 2000 ms of hidden time give 15.0
        // seconds; a negative result is clamped to 0.
        val elapsedMs = (end - start) - viewAccumulatedMs - hiddenAccumulatedMs
        return maxOf(0.0, elapsedMs / 1000.0)
    }

    private fun getMeasuredSeconds(): Double? {
        if (finished || measurementCount == 0) return null
        // Rounds to three decimals: 12.34567 gives round(12345.67) / 1000 = 12.346.
        return (kotlin.math.round(totalPlayedSeconds * 1000) / 1000)
    }

    private fun getOverrunSeconds(): Double? {
        if (finished) return null
        val deadline = deadlineMs ?: return null
        val end = endTimeMs ?: return null
        // Ending before the deadline gives null rather than zero. Example: deadline 15000, end
        // 20000 and 2000 ms hidden give 3.0 seconds.
        if (end < deadline) return null
        return maxOf(0.0, ((end - deadline) - hiddenAccumulatedMs - viewAccumulatedMs) / 1000.0)
    }

    private fun getStartDelaySeconds(): Double? {
        if (finished) return null
        val started = startedAtMs ?: return null
        val start = startTimeMs ?: return null
        return maxOf(0.0, (started - start) / 1000.0)
    }

    fun recordClose(auto: Boolean) {
        endTimeMs = System.currentTimeMillis()
        // markSkipped sets finished before calling this, so a skip records SKIP, and any later
        // close also keeps SKIP.
        closeMethod = when {
            finished -> CloseMethod.SKIP
            auto -> CloseMethod.AUTO
            else -> CloseMethod.USER
        }
    }

    private fun markStarted(startMs: Long) {
        // Only the first Started event sets startedAtMs; repeats are ignored.
        if (hasStarted) return
        startedAtMs = startMs
        hasStarted = true
    }

    fun startTimer() {
        startTimeMs = System.currentTimeMillis()
        // Example: a duration of 15 seconds and a start of 1000 give a deadline of 16000.
        deadlineMs = startTimeMs!! + durationSeconds * 1000L
    }

    fun markSkipped() {
        finished = true
        recordClose(false)
    }

    fun markViewStart() {
        // No view interval is opened while a hidden interval is open.
        if (hiddenStartMs == null) viewStartMs = System.currentTimeMillis()
    }

    fun recordClick(element: AdnClickElement) {
        // Only the four engagement elements raise clickCount, but every click opens a hidden
        // interval and drops any open view start without adding it to viewDurations.
        if (isEngagementClick(element)) clickCount++
        hiddenStartMs = System.currentTimeMillis()
        viewStartMs = null
    }

    fun flushTimers() {
        val hiddenStart = hiddenStartMs
        val viewStart = viewStartMs
        // If both intervals are open they are recorded together as one hidden interval; otherwise
        // the one that is open is closed, and with neither open nothing happens.
        when {
            hiddenStart != null && viewStart != null -> flushHiddenAndView()
            viewStart != null -> flushViewDuration()
            hiddenStart != null -> flushHiddenDuration()
        }
    }

    fun recordProgress(type: AdViewEvents) {
        when (type) {
            is AdViewEvents.Pause -> pauseCount++
            is AdViewEvents.Measurement -> {
                measurementCount++
                totalPlayedSeconds += type.value
            }
        }
    }

    fun recordEvent(event: AdInteractionEvent, timestampMs: Long) {
        when (event) {
            AdInteractionEvent.Started -> markStarted(timestampMs)
            AdInteractionEvent.Muted -> muted = true
            AdInteractionEvent.Unmuted -> muted = false
            AdInteractionEvent.Click -> clickCount++
            is AdInteractionEvent.Ended -> endReason = event.reason
        }
    }

    /**
     * For a finished showing the counters read 0, and muted, endReason and the derived values are
     * null. playbackEnded is true only for an unfinished showing that received Started.
     */
    fun toSnapshot(): AssetShowEvent = AssetShowEvent(
        adId = adId,
        assetType = assetType,
        watchedSeconds = getWatchedSeconds(),
        overrunSeconds = getOverrunSeconds(),
        closeMethod = closeMethod,
        hiddenDurations = hiddenDurations,
        viewDurations = viewDurations,
        pauseCount = if (finished) 0 else pauseCount,
        measurementCount = if (finished) 0 else measurementCount,
        clickCount = if (finished) 0 else clickCount,
        measuredSeconds = getMeasuredSeconds(),
        finished = finished,
        playbackEnded = !finished && hasStarted,
        muted = if (finished) null else muted,
        startDelaySeconds = getStartDelaySeconds(),
        endReason = if (finished) null else endReason,
    )

    // Private helpers
    private fun accumulateViewInterval() {
        val start = viewStartMs ?: return
        val elapsed = (System.currentTimeMillis() - start) / 1000.0
        viewDurations.add(elapsed)
        // Milliseconds are recovered from the seconds value, so an interval of 1234 ms is stored
        // as 1.234 and adds 1234 to the total.
        viewAccumulatedMs += (elapsed * 1000).toLong()
        viewStartMs = null
    }

    private fun accumulateHiddenInterval() {
        val start = hiddenStartMs ?: return
        val elapsed = (System.currentTimeMillis() - start) / 1000.0
        hiddenDurations.add(elapsed)
        hiddenAccumulatedMs += (elapsed * 1000).toLong()
        hiddenStartMs = null
    }

    private fun flushHiddenAndView() {
        val viewStart = viewStartMs ?: return
        val hiddenStart = hiddenStartMs ?: return
        // The span from the earlier of the two starts is counted entirely as hidden time, and both
        // starts are cleared.
        val elapsed = (System.currentTimeMillis() - minOf(viewStart, hiddenStart)) / 1000.0
        hiddenDurations.add(elapsed)
        hiddenAccumulatedMs += (elapsed * 1000).toLong()
        viewStartMs = null
        hiddenStartMs = null
    }

    private fun flushViewDuration() = accumulateViewInterval()

    private fun flushHiddenDuration() = accumulateHiddenInterval()

    private fun isEngagementClick(element: AdnClickElement) = when (element) {
        AdnClickElement.Cta,
        AdnClickElement.StoreOverlay,
        AdnClickElement.GoToStore,
        AdnClickElement.BubbleOverlay -> true
        else -> false
    }
}
