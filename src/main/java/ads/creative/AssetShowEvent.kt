/*
 * Carries one scene's show for the scene-close trackers: how it was closed (by the user,
 * automatically or by a skip), its durations in seconds and its interaction counts. Getters expose
 * these under the names the report uses.
 */
package ads.creative

/** How a scene was closed. */
enum class CloseMethod {
    USER,
    AUTO,
    SKIP,
}

/**
 * A scene's show as the scene-close trackers report it. The durations are in seconds; a skipped
 * scene (finished) carries no timings.
 */
class AssetShowEvent(
    private val adId: String?,
    private val assetType: String,
    private val watchedSeconds: Double?,
    private val overrunSeconds: Double?,
    private val closeMethod: CloseMethod,
    private val hiddenDurations: List<Double>,
    private val viewDurations: List<Double>,
    private val pauseCount: Int,
    private val measurementCount: Int,
    private val clickCount: Int,
    private val measuredSeconds: Double?,
    finished: Boolean,
    private val playbackEnded: Boolean,
    private val muted: Boolean?,
    private val startDelaySeconds: Double?,
    private val endReason: String?,
) {
    fun assetId(): String? = adId

    fun assetType(): String = assetType

    fun showDuration(): Double? = watchedSeconds

    fun timeToClose(): Double? = overrunSeconds

    fun closeType(): CloseMethod = closeMethod

    fun redirectionDurations(): List<Double> = hiddenDurations

    fun backgroundDurations(): List<Double> = viewDurations

    /**
     * tapCount gives the pauseCount passed in, swipeCount the measurementCount, and swipeDuration
     * the measuredSeconds. AdViewEvents calls a tap Pause and a swipe of some seconds Measurement.
     */
    fun tapCount(): Int = pauseCount

    fun swipeCount(): Int = measurementCount

    fun swipeDuration(): Double? = measuredSeconds

    fun ctaClickCount(): Int = clickCount

    fun gameStarted(): Boolean = playbackEnded

    fun wonGame(): Boolean? = muted

    fun timeToStart(): Double? = startDelaySeconds

    fun frameworkDetected(): String? = endReason
}
