package core

import ads.creative.PlaybackProgress
import ads.creative.VideoSource
import app.player.VideoPlayer
import errors.AdError
import io.adn.sdk.publisher.AdnMediaScaleMode
import state.PlayerState

/**
 * Creates the players of fullscreen and native video, reading remote sources over HTTP and local
 * ones from files. Progress is reported every progressInterval milliseconds.
 */
interface MediaFactory {
    fun create(
        source: VideoSource,
        startMs: Long = 0L,
        autoPlay: Boolean = false,
        muted: Boolean,
        controlsEnabled: Boolean = false,
        scaleMode: AdnMediaScaleMode,
        looping: Boolean,
        progressInterval: Long = 500L,
        isAlphaChannel: Boolean = false,
        useTextureSurface: Boolean = false,
        onFirstFrame: () -> Unit,
        onPlayerState: (PlayerState) -> Unit,
        onBuffer: (Double) -> Unit,
        onProgress: (PlaybackProgress) -> Unit,
        onError: (AdError) -> Unit,
    ): VideoPlayer
}
