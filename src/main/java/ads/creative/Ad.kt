package ads.creative

import model.MediaResource

/**
 * A native ad: its assets, the main media among them, what a click opens (with its click and
 * post-click trackers), its impression trackers and the measurement scripts of its verification.
 * Assets are known by id: 1 title, 2 icon, 3 body, 4 main image, 5 main video, 6 call to action,
 * 7 advertiser, 8 privacy icon.
 */
class Ad(
    val mainAsset: AdAssetContainer.AdAsset?,
    val assets: List<AdAssetContainer> = listOfNotNull(mainAsset),
    val clickAction: ClickThroughTarget.Native = ClickThroughTarget.Native(null, emptyList(), false, emptyList()),
    val impression: List<String> = emptyList(),
    val trackers: List<String> = emptyList(),
) {
    val title: AdAssetContainer.Title? get() = assets.find { it.id == 1 } as? AdAssetContainer.Title
    val icon: AdAssetContainer.AdAsset? get() = assets.find { it.id == 2 } as? AdAssetContainer.AdAsset
    val body: AdAssetContainer.Data? get() = assets.find { it.id == 3 } as? AdAssetContainer.Data
    val callToAction: AdAssetContainer.Data? get() = assets.find { it.id == 6 } as? AdAssetContainer.Data
    val advertiser: AdAssetContainer.Data? get() = assets.find { it.id == 7 } as? AdAssetContainer.Data
    val privacyIcon: AdAssetContainer.AdAsset? get() = assets.find { it.id == 8 } as? AdAssetContainer.AdAsset
}

/** The assets a native ad is built of: texts and media, each with its id. */
sealed class AdAssetContainer {
    abstract val id: Int

    data class Title(override val id: Int, val text: String) : AdAssetContainer()

    data class Data(override val id: Int, val value: String) : AdAssetContainer()

    /** A media asset; isCached when it was downloaded to the device before showing. */
    sealed class AdAsset : AdAssetContainer() {
        abstract val url: String
        abstract val aspectRatio: Float
        abstract val resource: MediaResource
        val isCached: Boolean get() = resource is MediaResource.CachedFile

        data class Image(
            override val id: Int,
            override val url: String,
            override val aspectRatio: Float = 0f,
            override val resource: MediaResource = MediaResource.Remote(url),
        ) : AdAsset()

        /** A VAST video: its media file URL and the VAST tracking events the player fires. */
        data class Video(
            override val id: Int,
            override val url: String,
            val tracking: VastLinearTracking,
            override val aspectRatio: Float = 0f,
            override val resource: MediaResource = MediaResource.Remote(url),
        ) : AdAsset()
    }
}
