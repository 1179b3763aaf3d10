package app.fullscreen.state

import ads.creative.AdConfig
import ads.creative.Asset
import ads.creative.CloseConfig
import ads.creative.PlaybackProgress
import ads.creative.VastOffset
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.click.ClickPosition

/** The UI state of one scene: what it shows and which of its overlays are up. */
data class AdSceneState(
    val uuid: String,
    val promotedAppInfo: AdConfigHolder?,
    val placementId: String?,
    @DrawableRes val icSound: Int,
    @StringRes val soundDescription: Int,
    val content: AdScreenContent,
    val muted: Boolean = false,
    val sizeInfo: SizeInfo = SizeInfo(),
    val bubble: AdLoadState = AdLoadState.Pending,
    val config: SceneConfig? = null,
    val storeOverlayHidden: Boolean = false,
) {
    /** An image or video scene is ready once its asset is loaded; an HTML scene at once. */
    fun isReady(): Boolean = when (content) {
        is AdScreenContent.Plain -> true
        is AdScreenContent.Image -> content.asset != null
        is AdScreenContent.Video -> content.loaded != null
    }

    fun scene(): AdScreenContent = content

    fun promotedAppInfo(): AdConfigHolder? = promotedAppInfo

    fun closeConfig(): CloseConfig = content.config.closeConfig

    fun loadState(): AdLoadState = bubble

    fun isStoreOverlayHidden(): Boolean = storeOverlayHidden
}

data class SizeInfo(val scale: Float = 1f)

/** The touch bubble: hidden (Pending) or shown where the main media was tapped. */
sealed class AdLoadState {
    data object Pending : AdLoadState()

    data class SceneActionWithTouch(val clickPosition: ClickPosition) : AdLoadState()
}

/** What a scene shows: an HTML page (Plain), an image or a video. */
sealed class AdScreenContent {
    abstract val config: AdConfig

    data class Plain(override val config: AdConfig) : AdScreenContent()

    data class Image(
        override val config: AdConfig,
        val isVideoInteractive: Boolean,
        val asset: Asset? = null,
    ) : AdScreenContent()

    data class Video(
        override val config: AdConfig,
        val isVideoInteractive: Boolean,
        val skipOffset: VastOffset?,
        val loaded: Asset? = null,
        val imageAsset: Asset? = null,
        val playing: Boolean = true,
        val progress: PlaybackProgress? = null,
        val positionMs: Long = 0L,
    ) : AdScreenContent()
}

/** The requested orientation of a scene's screen and, once known, the promoted app's icon file. */
data class SceneConfig(
    val orientation: Int,
    val sceneTimeout: Long?,
    val placementId: String?,
    val filePath: String? = null,
)

/** The app a scene promotes, as its CTA, store overlay and bubble show it. */
data class AdConfigHolder(
    val iconUrl: String?,
    val starCount: Int?,
    val rating: Float?,
    val reviewsCount: Int?,
    val title: String? = null,
    val description: String? = null,
) {
    fun iconUrl(): String? = iconUrl
}

enum class AdSceneEvent {
    Clicked,
    Displayed,
    Destroyed,
    Shown,
}

enum class BackgroundStyle {
    Plain,
    Blurred,
}
