/*
 * Icon for a VAST creative: its resource, pixel size, optional click-through URL, click and view
 * trackers, and nullable duration and offset.
 */
package ads.creative

data class VastIcon(
    val resource: VastResource,
    val widthPx: Int,
    val heightPx: Int,
    val clickThroughUrl: String?,
    val clickTracking: List<String>,
    val viewTracking: List<String>,
    val durationMillis: Long?,
    val offset: VastOffset?
)
