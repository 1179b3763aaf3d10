package playback

import ads.creative.VideoSource
import io.adn.sdk.publisher.AdnMediaScaleMode
import io.adn.sdk.publisher.AdnNativePlayerEngine

/**
 * What a native video view shows: its source, whether it shows enough to play, mute, the last
 * position, and the publisher's player options.
 */
data class VideoPlaybackState(
    val source: VideoSource,
    val isVisible: Boolean = false,
    val isMuted: Boolean = true,
    val useDefaultMute: Boolean = true,
    val progressMillis: Long = 0L,
    val playerEngine: AdnNativePlayerEngine = AdnNativePlayerEngine.Default,
    val scaleMode: AdnMediaScaleMode = AdnMediaScaleMode.Fit,
)
