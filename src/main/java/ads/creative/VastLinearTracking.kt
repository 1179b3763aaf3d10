/*
 * Holds the tracking URLs of a linear VAST creative, one list per playback event. Progress entries
 * are OffsetUrl values, so each URL carries its own offset instead of a fixed event.
 */
package ads.creative

data class VastLinearTracking(
    val creativeView: List<String>,
    val start: List<String>,
    val firstQuartile: List<String>, // 25%
    val midpoint: List<String>,     // 50%
    val thirdQuartile: List<String>, // 75%
    val complete: List<String>,      // 100%
    val mute: List<String>,
    val unMute: List<String>,
    val pause: List<String>,
    val resume: List<String>,
    val rewind: List<String>,
    val skip: List<String>,
    val closeLinear: List<String>,
    val progress: List<OffsetUrl>
)
