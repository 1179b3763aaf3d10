package ads.creative

import app.mraid.HtmlAdContent

/** What loading a scene's assets gave. */
sealed interface AssetLoadResult {
    data class Image(val image: Asset) : AssetLoadResult

    data class Video(val info: VideoInfo) : AssetLoadResult

    data class Media(val media: MediaSource) : AssetLoadResult

    /** An HTML ad; canBeDisplayed once its content is loaded into the ad's web view. */
    sealed interface Ad : AssetLoadResult {
        val ad: HtmlAdContent
        val canBeDisplayed: Boolean

        data class Markup(override val ad: HtmlAdContent, val asset: Asset, override val canBeDisplayed: Boolean) : Ad

        data class Url(override val ad: HtmlAdContent, val url: String, override val canBeDisplayed: Boolean) : Ad
    }
}

/** A loaded video: the asset to play. */
data class VideoInfo(val loaded: Asset)

sealed class MediaSource {
    data class Image(val asset: Asset) : MediaSource()

    data class Video(val asset: Asset) : MediaSource()
}
