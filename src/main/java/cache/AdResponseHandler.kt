package cache

import ads.creative.Ad
import ads.creative.AdAssetContainer
import ads.creative.AdAssetContainer.AdAsset
import ads.creative.AdData
import ads.creative.AssetType
import ads.creative.ClickThroughTarget
import ads.creative.VastCreative
import common.JsonConverter
import core.AsyncResolver
import core.FileLoader
import core.FrameSource
import errors.AdError
import errors.ErrorCode
import java.io.File
import kotlinx.serialization.Serializable
import model.MediaResource

/**
 * Reads a won bid's native markup (the OpenRTB native response JSON) into a native [Ad]: a video
 * asset's VAST tag is resolved (wrappers too) to its media file and tracking; images and videos
 * are downloaded to the asset cache before the ad shows.
 */
class AdResponseHandler(
    private val jsonConverter: JsonConverter,
    private val resolver: AsyncResolver,
    private val fileLoader: FileLoader,
    private val videoLoader: ResponseReader,
) : FrameSource {
    override suspend fun loadAd(data: AdData): Ad {
        val markup = jsonConverter.json.decodeFromString(NativeMarkup.serializer(), data.key()).native
        val vastImpressions = mutableListOf<String>()
        val assets = markup.assets.mapNotNull { toAsset(it, vastImpressions) }
        // A video is the main media when the ad has one, else the main image.
        val mainAsset = assets.find { it.id == VIDEO_ID } ?: assets.find { it.id == IMAGE_ID }
        return Ad(
            mainAsset = mainAsset as? AdAsset,
            assets = assets,
            clickAction = ClickThroughTarget.Native(
                url = markup.link.url,
                clickTrackers = markup.link.clicktrackers,
                shouldOpenInAppBrowser = markup.link.inappbrowser,
                postClickTrackers = markup.link.redirectiontrackers,
            ),
            impression = markup.imptrackers + vastImpressions + markup.eventtrackers.filter { it.event == 1 && it.method == 1 }.map { it.url },
            trackers = markup.eventtrackers.filter { it.method == 2 }.map { it.url },
        )
    }

    override suspend fun loadAssets(ad: Ad): Ad {
        val assets = ad.assets.map { asset ->
            when (asset) {
                is AdAsset.Image -> cached(fileLoader.loadAsset(asset.url, AssetType.Image).getOrNull()?.file)?.let { asset.copy(resource = it) } ?: asset
                is AdAsset.Video -> cached(videoLoader.load(asset.url).getOrNull()?.loaded?.file)?.let { asset.copy(resource = it) } ?: asset
                else -> asset
            }
        }
        return Ad(assets.find { it.id == ad.mainAsset?.id } as? AdAsset, assets, ad.clickAction, ad.impression, ad.trackers)
    }

    /** An asset whose download failed (no file) stays at its URL. */
    private fun cached(file: File?): MediaResource? = file?.let { MediaResource.CachedFile(it.path) }

    /** A video's VAST impression trackers go to [vastImpressions]. */
    private suspend fun toAsset(asset: NativeAssetMarkup, vastImpressions: MutableList<String>): AdAssetContainer? {
        asset.title?.let { return AdAssetContainer.Title(asset.id, it.text) }
        asset.data?.let { return AdAssetContainer.Data(asset.id, it.value) }
        asset.img?.let { return AdAsset.Image(asset.id, it.url, aspectRatio(it.w, it.h)) }
        val video = asset.video ?: return null
        val vast = resolver(video.vasttag)
        val linear = vast.creatives.filterIsInstance<VastCreative.LinearCreative>().firstOrNull()
            ?: throw AdError(ErrorCode.NoCreativesError, "the native video has no linear creative")
        vastImpressions += vast.impressionTrackings
        return AdAsset.Video(asset.id, linear.mediaUrl, linear.trackingEvents, aspectRatio(video.w, video.h))
    }

    private fun aspectRatio(width: Int, height: Int): Float = if (width > 0 && height > 0) width.toFloat() / height else 0f

    @Serializable
    private class NativeMarkup(val native: NativeResponse)

    @Serializable
    private class NativeResponse(
        val assets: List<NativeAssetMarkup> = emptyList(),
        val link: Link,
        val imptrackers: List<String> = emptyList(),
        val eventtrackers: List<EventTracker> = emptyList(),
    )

    @Serializable
    private class NativeAssetMarkup(
        val id: Int,
        val title: Title? = null,
        val img: Image? = null,
        val video: Video? = null,
        val data: Data? = null,
    )

    @Serializable
    private class Title(val text: String)

    @Serializable
    private class Image(val url: String, val w: Int = 0, val h: Int = 0)

    @Serializable
    private class Video(val vasttag: String, val w: Int = 0, val h: Int = 0)

    @Serializable
    private class Data(val value: String)

    /** inappbrowser and redirectiontrackers (sent once the page opens) are this SDK's own fields. */
    @Serializable
    private class Link(
        val url: String? = null,
        val clicktrackers: List<String> = emptyList(),
        val inappbrowser: Boolean = true,
        val redirectiontrackers: List<String> = emptyList(),
    )

    /** event 1 is the impression; method 1 an image pixel, 2 a measurement script. */
    @Serializable
    private class EventTracker(val event: Int, val method: Int, val url: String)

    private companion object {
        const val IMAGE_ID = 4
        const val VIDEO_ID = 5
    }
}
