package ads.creative

/** A native ad. */
class Ad(val mainAsset: AdAssetContainer.AdAsset?)

/** The assets a native ad is built of. */
sealed class AdAssetContainer {
    /** A media asset; isCached when it was downloaded to the device before showing. */
    sealed class AdAsset : AdAssetContainer() {
        abstract val id: Int
        abstract val url: String
        abstract val isCached: Boolean

        data class Image(
            override val id: Int,
            override val url: String,
            val aspectRatio: Float = 0f,
            override val isCached: Boolean = false,
        ) : AdAsset()

        data class Video(
            override val id: Int,
            override val url: String,
            val aspectRatio: Float = 0f,
            override val isCached: Boolean = false,
        ) : AdAsset()
    }
}
