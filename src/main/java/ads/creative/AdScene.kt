package ads.creative

import util.BooleanToInt

/**
 * One scene of a fullscreen ad: a video, a static image or an HTML page. The constructors take
 * the names the VAST mapping uses (sceneIndex, creativeId, creative); readers use index, id and
 * config.
 */
sealed class AdScene {
    abstract val index: Int
    abstract val id: String
    abstract val isFinalScene: Boolean
    abstract val clickThroughTarget: ClickThroughTarget
    abstract val config: AdConfig
    abstract val muted: Boolean
    abstract val promotedApp: PromotedApp?

    /** Fresh per scene object; keys the loaded assets and the scene's UI state. */
    val uuid: String = BooleanToInt.generateUuid()

    class Video(
        sceneIndex: Int,
        creativeId: String,
        val url: String,
        events: VastLinearTracking,
        val isClosable: Boolean,
        override val isFinalScene: Boolean,
        override val clickThroughTarget: ClickThroughTarget,
        creative: AdConfig.CompanionConfig,
        val skipOffset: VastOffset? = null,
        override val muted: Boolean = true,
        override val promotedApp: PromotedApp? = null,
    ) : AdScene() {
        override val index: Int = sceneIndex
        override val id: String = creativeId
        override val config: AdConfig.CompanionConfig = creative
        val tracking: VastLinearTracking = events
    }

    class Banner(
        sceneIndex: Int,
        creativeId: String,
        imageUrl: String,
        override val isFinalScene: Boolean,
        override val clickThroughTarget: ClickThroughTarget,
        creative: AdConfig.NonLinearConfig,
        override val promotedApp: PromotedApp? = null,
    ) : AdScene() {
        override val index: Int = sceneIndex
        override val id: String = creativeId
        override val config: AdConfig.NonLinearConfig = creative
        override val muted: Boolean = false
        val url: String = imageUrl
    }

    class Standard(
        sceneIndex: Int,
        creativeId: String,
        source: AdRequest,
        val isClosable: Boolean,
        override val isFinalScene: Boolean,
        override val clickThroughTarget: ClickThroughTarget,
        creative: AdConfig.LinearConfig,
        val preloadRequired: Boolean = false,
        override val promotedApp: PromotedApp? = null,
    ) : AdScene() {
        override val index: Int = sceneIndex
        override val id: String = creativeId
        override val config: AdConfig.LinearConfig = creative
        override val muted: Boolean = false
        val request: AdRequest = source
    }
}

/** Where an HTML scene's content comes from. */
sealed class AdRequest {
    abstract val url: String
    abstract val isPlayable: Boolean

    /** HTML to download first, then load as markup. */
    data class Markup(override val url: String, override val isPlayable: Boolean = false) : AdRequest()

    /** A page loaded straight from its URL. */
    data class Link(override val url: String, override val isPlayable: Boolean = false) : AdRequest()

    /** A streamed page, loaded from its URL. */
    data class Script(override val url: String, override val isPlayable: Boolean = false) : AdRequest()
}
