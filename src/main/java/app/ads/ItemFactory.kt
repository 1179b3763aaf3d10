/*
 * Turns parsed ad-response pieces (strings, data payloads, click links and tracking records) into
 * asset and click-target model objects. Each builder takes its id from the caller's index and
 * keeps no state, so calls can come in any order. The image and VAST image builders share
 * parseFloatOrZero for aspect ratios. The link builder runs the tracking records through
 * extractUrls to get redirection trackers.
 */
package app.ads

import ads.creative.AdAssetContainer
import ads.creative.AdAssetHolder
import ads.creative.AdResource
import ads.creative.ClickThroughTarget
import ads.creative.VastCreative
import ads.response.ClickLink
import ads.response.DataPayload
import ads.response.LinkMetadata
import ads.response.TrackingRecord
import ads.tracking.EventTracker

internal object ItemFactory {

    fun createImageItem(
        index: Int,
        imageUrl: String,
        aspectRatio: String?,
        resource: AdResource.Image,
    ) = AdAssetContainer.AdAsset.Image(
        id = index,
        url = imageUrl,
        resource = resource,
        aspectRatio = parseFloatOrZero(aspectRatio),
    )

    fun createTitleItem(
        index: Int,
        title: String,
    ) = AdAssetContainer.TitleAsset(
        id = index,
        text = title,
    )

    fun createDataItem(
        index: Int,
        data: DataPayload,
    ) = AdAssetHolder.DataAsset(
        id = index,
        text = data.value,
    )

    fun createHeaderItem(
        index: Int,
        title: String,
    ) = AdAssetHolder.HeaderAsset(
        id = index,
        text = title,
    )

    fun createValueItem(
        index: Int,
        value: String,
    ) = AdAssetContainer.ValueAsset(
        id = index,
        text = value,
    )

    /**
     * The aspect ratio follows the same zero fallback as plain images, and click events come from
     * the creative's tracking events.
     */
    fun createVastImageItem(
        index: Int,
        aspectRatio: String?,
        vastCreative: VastCreative.NonLinear,
        resource: AdResource,
    ) = AdAssetContainer.AdAsset.Vast(
        id = index,
        kind = vastCreative.type,
        resource = resource,
        aspectRatio = parseFloatOrZero(aspectRatio),
        clickEvents = AdSizeInfo.fromTrackingEvents(vastCreative.trackingEvents),
    )

    /**
     * The in-app browser is used unless metadata explicitly sets the flag to false; null metadata
     * or a null flag both yield true. Null trackers or records give empty lists.
     */
    fun createLinkItem(
        link: ClickLink,
        linkMetadata: LinkMetadata?,
        additionalInfo: List<TrackingRecord>?,
    ) = ClickThroughTarget.NativeLink(
        url = link.url,
        clickTrackerUrls = link.trackers.orEmpty().toList(),
        shouldUseInAppBrowser = linkMetadata?.shouldOpenInAppBrowser != false,
        redirectionTrackerUrls = extractUrls(additionalInfo),
    )

    // Records with id 500 carry redirection tracker URLs in their text.
    fun extractUrls(records: List<TrackingRecord>?) = records
        .orEmpty()
        .filter { record -> record.id == 500 }
        .mapNotNull { it.text }

    /**
     * Null, blank or non-numeric input yields 0f instead of throwing. For example "1.5" gives
     * 1.5f, while "16:9" throws NumberFormatException inside runCatching and gives 0f.
     */
    fun parseFloatOrZero(value: String?) = runCatching { value?.toFloat() ?: 0f }.getOrElse { 0f }

    // Only records of type 2 with id 555 become event trackers.
    fun List<TrackingRecord>?.toEventTrackers() = orEmpty()
        .filter { record ->
            record.type == 2 &&
                record.id == 555
        }
        .map { record ->
            EventTracker(
                url = record.source?.url.orEmpty(),
                method = record.text.orEmpty(),
                body = record.source?.extra.orEmpty(),
            )
        }
}
