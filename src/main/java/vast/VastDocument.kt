package vast

import ads.creative.TrackingEvent
import ads.creative.VastOffset
import ads.creative.VastResource
import ads.response.AppInfoRecord

/** A parsed VAST document: its ads and the document-level error URLs. */
data class VastDocument(val ads: List<AdItem>, val errorUrls: List<String>)

data class AdItem(val sequence: Int?, val type: AdType)

sealed class AdType {
    data class Wrapper(val tag: WrapperTag) : AdType()

    data class Inline(val data: InlineAdData) : AdType()
}

/** A wrapper ad: the tag URL of the next document and what this wrapper adds to the chain. */
data class WrapperTag(
    val url: String,
    val errorUrls: List<String>,
    val impressions: List<Impression>,
    val creatives: List<Creative>,
    val followAdditionalWrappers: Boolean?,
)

data class InlineAdData(
    val errorUrls: List<String>,
    val impressions: List<Impression>,
    val creatives: List<Creative>,
    val extensions: List<ExtensionGroup>,
)

data class Impression(val url: String)

data class Creative(
    val adId: String,
    val sequence: Int?,
    val content: CreativeContent,
    val url: String? = null,
)

sealed class CreativeContent {
    data class Linear(val linear: LinearAd) : CreativeContent()

    data class Companions(val companions: List<CompanionAd>) : CreativeContent()
}

/** A linear (video) creative; duration in milliseconds. */
data class LinearAd(
    val duration: Long?,
    val mediaFiles: List<MediaFile>,
    val videoClicks: VideoClicks?,
    val trackingEvents: List<TrackingEvent>,
    val icons: List<IconData>,
)

data class MediaFile(
    val url: String?,
    val delivery: String?,
    val type: String?,
    override val id: String? = null,
    override val version: String? = null,
    override val name: String? = null,
) : AppInfoRecord

data class VideoClicks(
    val clickThrough: ClickUrl?,
    val clickTrackings: List<ClickUrl>,
    val customClicks: List<ClickUrl>,
)

/** A click URL; a companion's or icon's click-through also carries its click trackers. */
data class ClickUrl(val url: String, val clickTrackings: List<String> = emptyList())

/** A companion; type is its rendering mode ("end-card" for an end card). */
data class CompanionAd(
    val id: String,
    val type: String?,
    val resource: String?,
    val mediaTypes: List<VastResource>,
    val altText: String?,
    val clickThrough: ClickUrl?,
    val trackingEvents: List<TrackingEvent>,
)

data class IconData(
    val program: String?,
    val resource: VastResource,
    val width: Int?,
    val height: Int?,
    val clickThrough: ClickUrl?,
    val viewTracking: List<String>,
    val durationMillis: Long?,
    val offset: VastOffset?,
)

/** One Extension element: its child elements by name and text. */
data class ExtensionGroup(val elements: List<Element>) {
    data class Element(val name: String, val value: String)
}
