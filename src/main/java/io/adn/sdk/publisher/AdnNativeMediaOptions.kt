package io.adn.sdk.publisher

/**
 * How a native ad's main media plays. A null threshold keeps the renderer's own visibility
 * threshold.
 */
data class AdnNativeMediaOptions(
    val playbackVisibilityThreshold: Float? = null,
    val playerEngine: AdnNativePlayerEngine = AdnNativePlayerEngine.Default,
    val scaleMode: AdnMediaScaleMode = AdnMediaScaleMode.Fit,
    val muteState: AdnMediaMute = AdnMediaMute.Default,
)

enum class AdnMediaScaleMode {
    Fit,
}

sealed class AdnMediaMute {
    data object Default : AdnMediaMute()

    data class Custom(val isMuted: Boolean) : AdnMediaMute()
}

sealed class AdnNativePlayerEngine {
    data object Default : AdnNativePlayerEngine()

    data class Exo(val useSharedPlayer: Boolean, val useTextureSurface: Boolean) : AdnNativePlayerEngine()
}
