/*
 * Models VAST tracking events; each type carries the exact event name used in VAST XML, and
 * fromValue maps a name back to its type.
 */
package ads.creative

/** A VAST Tracking element; offset only for progress events. */
data class TrackingEvent(val type: TrackingEventType, val url: String, val offset: VastOffset? = null)

enum class TrackingEventType(val value: String) {
    CreativeView("creativeView"),
    Start("start"),
    FirstQuartile("firstQuartile"),
    Midpoint("midpoint"),
    ThirdQuartile("thirdQuartile"),
    Complete("complete"),
    Mute("mute"),
    UnMute("unmute"),
    Pause("pause"),
    Resume("resume"),
    Rewind("rewind"),
    Skip("skip"),
    CloseLinear("closeLinear"),
    Progress("progress");

    companion object {
        /**
         * The match is exact and case-sensitive: "firstQuartile" gives FirstQuartile, while
         * "FirstQuartile", null or an unknown name gives null.
         */
        fun fromValue(value: String?): TrackingEventType? = entries.firstOrNull { it.value == value }
    }
}
