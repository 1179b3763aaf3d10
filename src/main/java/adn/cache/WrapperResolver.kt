/*
 * Resolves a VAST response into one VastAdData by following wrapper ads until an inline ad is
 * reached. invoke parses the XML and resolveAdChain picks the lowest-sequence ad; for a wrapper,
 * resolveWrapperChain fetches and parses its target through loadWrapper and then calls
 * resolveAdChain again with a fresh WrapperChainParams. That immutable params object carries the
 * depth, the tag URLs already visited, the follow flag and the impressions, error URLs and
 * creatives gathered from the wrappers so far. At the inline ad, buildAdData converts its
 * creatives and merges in the wrappers' tracking through buildTrackingData. Failures detected here
 * are thrown as VastException with an error code and the error URLs gathered up to that point.
 */
package adn.cache

import ads.creative.OffsetUrl
import ads.creative.TrackingEvent
import ads.creative.TrackingEventType
import ads.creative.VastAdData
import ads.creative.VastCreative
import ads.creative.VastExtension
import ads.creative.VastIcon
import ads.creative.VastLinearTracking
import app.ads.AppInfoMapper
import errors.ErrorCode
import remote.RemoteFetcher
import util.ListUtils
import vast.AdItem
import vast.AdType
import vast.ClickUrl
import vast.CompanionAd
import vast.Creative
import vast.CreativeContent
import vast.ExtensionGroup
import vast.IconData
import vast.Impression
import vast.InlineAdData
import vast.LinearAd
import vast.MediaFile
import vast.VastDocument
import vast.VideoClicks
import vast.WrapperTag
import common.VastParser
import core.AsyncResolver
import kotlinx.coroutines.CancellationException
import adn.cache.ErrorWithList as VastException

class WrapperResolver(
    private val parser: VastParser,
    private val remote: RemoteFetcher,
) : AsyncResolver {

    /**
     * A null result from the parser is a parsing error. The chain starts with null params, which
     * marks the top-level document and makes the first wrapper depth 0.
     */
    override suspend fun invoke(xml: String): VastAdData {
        val doc = parser.parse(xml) ?: throw VastException(ErrorCode.VastXmlParsingError)
        return resolveAdChain(doc, params = null)
    }

    private suspend fun loadWrapper(tag: WrapperTag, errorUrls: List<String>): VastDocument {
        val xml = try {
            remote.fetch(tag.url)
        } catch (t: Throwable) {
            // Any failure to fetch a wrapper is reported as a load error, together with the error
            // URLs gathered so far in the chain; a cancellation stays a cancellation.
            if (t is CancellationException) throw t
            throw VastException(ErrorCode.VastWrapperXmlLoadError, errorUrls)
        }
        // A fetched body that the parser can't read is reported as a wrapper error rather than a
        // parsing error, and it also carries the chain's error URLs.
        return parser.parse(xml) ?: throw VastException(ErrorCode.VastWrapperError, errorUrls)
    }
    private object TrackingHelper {
        /**
         * Returns a new insertion-ordered set, so the set held by the caller's params is never
         * changed. A null newUrl only copies.
         */
        fun addUsedTagUrl(urls: Set<String>?, newUrl: String?): Set<String> {
            val result = LinkedHashSet<String>()
            if (urls != null) result.addAll(urls)
            if (newUrl != null) result.add(newUrl)
            return result
        }

        fun isValidCreativeUrl(cr: Creative): Boolean = !cr.url.isNullOrBlank()

        fun isValidLinearMedia(mf: MediaFile): Boolean =
            !mf.url.isNullOrBlank()

        fun isValidCompanion(cp: CompanionAd): Boolean =
            !cp.resource.isNullOrBlank()

        fun isValidIcon(icon: IconData): Boolean =
            !icon.program.isNullOrBlank()

        /**
         * Splits events by type into the fixed tracking slots, and a type with no events gets an
         * empty list. Progress events are kept only when they carry an offset: Progress events
         * with offsets 5s and null give one OffsetUrl. Order within each slot follows the input
         * list.
         */
        fun buildTrackingEvents(events: List<TrackingEvent>): VastLinearTracking {
            val byType = events.groupBy { it.type }
            fun urlsFor(type: TrackingEventType): List<String> =
                byType[type]?.map { it.url } ?: emptyList()

            return VastLinearTracking(
                creativeView = urlsFor(TrackingEventType.CreativeView),
                start = urlsFor(TrackingEventType.Start),
                firstQuartile = urlsFor(TrackingEventType.FirstQuartile),
                midpoint = urlsFor(TrackingEventType.Midpoint),
                thirdQuartile = urlsFor(TrackingEventType.ThirdQuartile),
                complete = urlsFor(TrackingEventType.Complete),
                mute = urlsFor(TrackingEventType.Mute),
                unMute = urlsFor(TrackingEventType.UnMute),
                pause = urlsFor(TrackingEventType.Pause),
                resume = urlsFor(TrackingEventType.Resume),
                rewind = urlsFor(TrackingEventType.Rewind),
                skip = urlsFor(TrackingEventType.Skip),
                closeLinear = urlsFor(TrackingEventType.CloseLinear),
                progress = byType[TrackingEventType.Progress]?.mapNotNull { te ->
                    te.offset?.let { OffsetUrl(te.url, it) }
                } ?: emptyList()
            )
        }

        fun buildClickTrackingUrls(videoClicks: VideoClicks?): List<String> =
            videoClicks?.clickTrackings?.map { it.url } ?: emptyList()
    }

    companion object {
        // Wrapper depth above which the chain is rejected.
        private const val MAX_DEPTH = 4
    }

    /**
     * Immutable state passed down one level per wrapper. Each step builds a new instance rather
     * than changing the old one.
     */
    private data class WrapperChainParams(
        val wrapperDepth: Int,
        val usedVastAdTagUrls: Set<String>,
        val followAdditionalWrappers: Boolean,
        val aggregatedWrapperChainData: AggregatedWrapperChainAdData,
    )

    /**
     * creativesPerWrapper keeps one inner list per wrapper, so buildTrackingData can still tell
     * the wrappers apart.
     */
    private data class AggregatedWrapperChainAdData(
        val impressions: List<Impression>,
        val errorUrls: List<String>,
        val creativesPerWrapper: List<List<Creative>>,
    )

    /**
     * Orders ads by sequence. sortedWith is stable, so ads with an equal sequence keep document
     * order.
     */
    private class AdSequenceComparator : Comparator<AdItem> {
        override fun compare(o1: AdItem, o2: AdItem): Int {
            return compareValues(o1.sequence, o2.sequence)
        }
    }

    private class AggregatedTracking(
        val linearTrackingList: List<TrackingEvent>,
        val videoClicks: VideoClicks?,
        private val iconsPerWrapper: List<List<IconData>>,
        private val companionsPerWrapper: List<List<CompanionAd>>,
    )

    private suspend fun resolveAdChain(doc: VastDocument, params: WrapperChainParams?): VastAdData {
        /**
         * Error URLs from this document join those of the chain before any check, so an empty ad
         * list already reports them.
         */
        val errorUrls = ListUtils.mergeErrorUrls(params?.aggregatedWrapperChainData?.errorUrls, doc.errorUrls)
        val ad: AdItem = doc.ads
            .sortedWith(AdSequenceComparator())
            .firstOrNull()
            ?: throw VastException(ErrorCode.VastWrapperNoAdsError, errorUrls)
        /**
         * Only an existing chain gets the merged error URLs. At top level newParams stays null, so
         * the first wrapper starts at depth 0 and the inline ad is built with no aggregated data.
         */
        val newParams = params?.copy(aggregatedWrapperChainData = params.aggregatedWrapperChainData.copy(errorUrls = errorUrls))
        return when (val type = ad.type) {
            is AdType.Wrapper -> resolveWrapperChain(type.tag, newParams)
            is AdType.Inline -> buildAdData(type.data, newParams?.aggregatedWrapperChainData)
        }
    }

    private suspend fun resolveWrapperChain(tag: WrapperTag, params: WrapperChainParams?): VastAdData {
        // Depth counts the wrappers already followed, starting at 0 for the first. With MAX_DEPTH
        // 4, wrappers at depths 0 through 4 are loaded, and a sixth nested wrapper, at depth 5, is
        // rejected.
        val depth = if (params != null) params.wrapperDepth + 1 else 0
        val errorUrls = ListUtils.mergeLists(params?.aggregatedWrapperChainData?.errorUrls, tag.errorUrls)
        if (depth > MAX_DEPTH) throw VastException(ErrorCode.VastWrapperLimitError, errorUrls)
        // A tag URL already followed in this chain means a loop, for example A leading to B
        // leading to A, and it is rejected before any fetch.
        if (params?.usedVastAdTagUrls?.contains(tag.url) == true) throw VastException(ErrorCode.VastWrapperLimitError, errorUrls)
        // The flag comes from the previous wrapper. If it set followAdditionalWrappers to false,
        // any wrapper its response returns is refused. A missing attribute counts as true, as set
        // in newParams.
        if (params?.followAdditionalWrappers == false) throw VastException(ErrorCode.VastWrapperLimitError, errorUrls)

        // All checks run before this fetch, so a refused wrapper never causes a network call.
        val doc = loadWrapper(tag, errorUrls)
        val aggregated = params?.aggregatedWrapperChainData

        // Each wrapper adds its impressions, plus its creatives as one new group. Tracking from
        // those creatives is read only later, once an inline ad is found.
        val newParams = WrapperChainParams(
            wrapperDepth = depth,
            usedVastAdTagUrls = TrackingHelper.addUsedTagUrl(params?.usedVastAdTagUrls, tag.url),
            followAdditionalWrappers = tag.followAdditionalWrappers ?: true,
            aggregatedWrapperChainData = AggregatedWrapperChainAdData(
                impressions = ListUtils.mergeLists(aggregated?.impressions, tag.impressions),
                errorUrls = errorUrls,
                creativesPerWrapper = ListUtils.mergeLists(aggregated?.creativesPerWrapper, listOf(tag.creatives)),
            ),
        )
        return resolveAdChain(doc, newParams)
    }

    private fun buildAdData(inline: InlineAdData, aggregated: AggregatedWrapperChainAdData?): VastAdData {
        val errorUrls = ListUtils.mergeLists(aggregated?.errorUrls, inline.errorUrls)
        // An inline ad with no creatives at all fails at once. The ifEmpty check below covers
        // creatives that were all dropped during conversion.
        if (inline.creatives.isEmpty()) throw VastException(ErrorCode.NoCreativesError, errorUrls)
        // Because of lazy, the wrappers' tracking is gathered only when a linear creative is
        // converted. A companion-only ad never builds it.
        val tracking by lazy { buildTrackingData(aggregated) }

        // Creatives are converted in sequence order. A companion with no usable entry is dropped
        // through mapNotNull, but a linear without a usable media file throws and fails the whole
        // ad.
        val creatives = inline.creatives
            .filterNot { TrackingHelper.isValidCreativeUrl(it) }
            .sortedWith(CreativeOrderComparator())
            .mapNotNull { creative ->
                when (val content = creative.content) {
                    is CreativeContent.Linear -> toLinearAd(creative.adId, content.linear, tracking.linearTrackingList, tracking.videoClicks, errorUrls)
                    is CreativeContent.Companions -> toCompanionAd(content.companions)
                }
            }
            .ifEmpty { throw VastException(ErrorCode.NoCreativesError, errorUrls) }

        // Impression lists from the wrappers and from the inline ad are joined and reduced to
        // their URLs.
        val impressions = ListUtils.mergeLists(aggregated?.impressions, inline.impressions).map { it.url }
        val extensions = groupExtensions(inline.extensions)
        return VastAdData(
            creatives = creatives,
            impressionTrackings = impressions,
            errors = errorUrls,
            extensions = extensions,
        )
    }

    private fun toLinearAd(
        adId: String,
        linear: LinearAd,
        linearTracking: List<TrackingEvent>,
        videoClicks: VideoClicks?,
        errorUrls: List<String>,
    ): VastCreative.LinearCreative {
        // The first media file with a non-blank URL is chosen, so the !! below cannot fail on it.
        val mediaFile = linear.mediaFiles.firstOrNull { TrackingHelper.isValidLinearMedia(it) }
            ?: throw VastException(ErrorCode.VastLinearNotSupportedMediaError, errorUrls)

        // Click trackings and custom clicks merge the inline ad's lists with the wrappers' lists,
        // while the click-through URL comes only from the inline ad. Tracking events are merged
        // the same way before being split by type.
        return VastCreative.LinearCreative(
            id = adId,
            mediaUrl = mediaFile.url!!,
            duration = linear.duration,
            delivery = mediaFile.delivery,
            mimeType = mediaFile.type,
            clickThroughUrl = linear.videoClicks?.clickThrough?.url,
            clickTrackings = TrackingHelper.buildClickTrackingUrls(
                VideoClicks(
                    clickThrough = linear.videoClicks?.clickThrough,
                    clickTrackings = ListUtils.mergeLists(linear.videoClicks?.clickTrackings, videoClicks?.clickTrackings),
                    customClicks = ListUtils.mergeLists(linear.videoClicks?.customClicks, videoClicks?.customClicks)
                )
            ),
            trackingEvents = TrackingHelper.buildTrackingEvents(ListUtils.mergeLists(linear.trackingEvents, linearTracking)),
            icon = toVastIcon(linear.icons),
            appInfo = with(AppInfoMapper) { mediaFile.toAppInfo() },
        )
    }

    private fun toCompanionAd(companions: List<CompanionAd>): VastCreative.CompanionCreative? {
        // A companion needs a non-blank resource and at least one media type; otherwise null drops
        // the whole companion creative. Every tracking event of the chosen companion becomes a
        // creativeViewUrl, whatever its type.
        val valid = companions.firstOrNull { TrackingHelper.isValidCompanion(it) && it.mediaTypes.isNotEmpty() }
            ?: return null
        return VastCreative.CompanionCreative(
            id = valid.id,
            type = valid.type,
            mediaTypes = valid.mediaTypes,
            altText = valid.altText,
            clickThroughUrl = valid.clickThrough?.url,
            clickTrackings = valid.clickThrough?.clickTrackings ?: emptyList(),
            creativeViewUrls = valid.trackingEvents.map { it.url },
        )
    }

    private fun toVastIcon(icons: List<IconData>): VastIcon? {
        // Only the inline linear's own icons are used. A missing width or height becomes 0.
        val icon = icons.firstOrNull { TrackingHelper.isValidIcon(it) } ?: return null
        return VastIcon(
            icon.resource,
            icon.width ?: 0,
            icon.height ?: 0,
            icon.clickThrough?.url,
            icon.clickThrough?.clickTrackings ?: emptyList(),
            icon.viewTracking,
            icon.durationMillis,
            icon.offset,
        )
    }

    /**
     * Elements from all groups are pooled and grouped by name in first-seen order. For example,
     * groups [a=1] and [b=2, a=3] give a with [1, 3], then b with [2].
     */
    private fun groupExtensions(groups: List<ExtensionGroup>): List<VastExtension> {
        val flat = groups.flatMap { it.elements }
        val byName = flat.groupBy { it.name }
        return byName.map { (name, elements) ->
            VastExtension(name = name, customEvents = elements.map { it.value })
        }
    }

    /**
     * Flattens every wrapper's linear tracking events, click trackings and custom clicks into
     * single lists in wrapper order. Icons and companions are kept as one list per wrapper.
     */
    private fun buildTrackingData(aggregated: AggregatedWrapperChainAdData?): AggregatedTracking {
        val linear = mutableListOf<TrackingEvent>()
        val clickTrackings = mutableListOf<ClickUrl>()
        val customClicks = mutableListOf<ClickUrl>()
        // Icons and companions stay grouped per wrapper.
        val iconsPerWrapper = mutableListOf<List<IconData>>()
        val companionsPerWrapper = mutableListOf<List<CompanionAd>>()

        aggregated?.creativesPerWrapper?.forEach { creatives ->
            val wrapperIcons = mutableListOf<IconData>()
            val wrapperCompanions = mutableListOf<CompanionAd>()
            // Each wrapper's creatives go through the same filter and sequence ordering used for
            // the inline creatives.
            creatives.filterNot { TrackingHelper.isValidCreativeUrl(it) }
                .sortedWith(ChainCreativeOrderComparator())
                .forEach { creative ->
                    when (val content = creative.content) {
                        is CreativeContent.Linear -> {
                            linear.addAll(content.linear.trackingEvents)
                            val clicks = content.linear.videoClicks
                            if (clicks != null) {
                                clickTrackings.addAll(clicks.clickTrackings)
                                customClicks.addAll(clicks.customClicks)
                            }
                            wrapperIcons.addAll(content.linear.icons)
                        }
                        is CreativeContent.Companions -> {
                            wrapperCompanions.addAll(content.companions)
                        }
                    }
                }
            iconsPerWrapper.add(wrapperIcons)
            companionsPerWrapper.add(wrapperCompanions)
        }
        return AggregatedTracking(
            linearTrackingList = linear,
            videoClicks = VideoClicks(
                clickThrough = null,
                clickTrackings = clickTrackings,
                customClicks = customClicks,
            ),
            iconsPerWrapper = iconsPerWrapper,
            companionsPerWrapper = companionsPerWrapper,
        )
    }

    /**
     * Sorts inline creatives by sequence. Ties keep their order because sortedWith is stable.
     */
    private class CreativeOrderComparator : Comparator<Creative> {
        override fun compare(a: Creative, b: Creative): Int =
            compareValues(a.sequence, b.sequence)
    }

    /**
     * Applies the same sequence ordering to each wrapper's creatives in buildTrackingData.
     */
    private class ChainCreativeOrderComparator : Comparator<Creative> {
        override fun compare(a: Creative, b: Creative): Int =
            compareValues(a.sequence, b.sequence)
    }
}
