package ads.creative

import ads.model.AppInfoModel

/** A resolved VAST ad: its creatives in order and the trackers gathered along the wrapper chain. */
data class VastAdData(
    val creatives: List<VastCreative>,
    val impressionTrackings: List<String>,
    val errors: List<String>,
    val extensions: List<VastExtension>,
)

sealed class VastCreative {
    abstract val id: String
    abstract val clickThroughUrl: String?
    abstract val clickTrackings: List<String>

    /** The video: its media file URL, duration in milliseconds and tracking events. */
    data class LinearCreative(
        override val id: String,
        val mediaUrl: String,
        val duration: Long?,
        val delivery: String?,
        val mimeType: String?,
        override val clickThroughUrl: String?,
        override val clickTrackings: List<String>,
        val trackingEvents: VastLinearTracking,
        val icon: VastIcon?,
        val appInfo: AppInfoModel,
    ) : VastCreative()

    /** A companion: its resources (image, page or iframe); type "end-card" marks an end card. */
    data class CompanionCreative(
        override val id: String,
        val type: String?,
        val mediaTypes: List<VastResource>,
        val altText: String?,
        override val clickThroughUrl: String?,
        override val clickTrackings: List<String>,
        val creativeViewUrls: List<String>,
    ) : VastCreative()
}
