// Stand-in for the SDK's built-in native video player (a video renderer, not rebuilt): it is the
// player stand-in of media.MediaFactoryImpl over a remote source, read through its own cache.
package player

import ads.creative.PlaybackProgress
import ads.creative.VideoSource
import android.content.Context
import app.player.VideoPlayer
import errors.AdError
import io.adn.sdk.publisher.AdnMediaScaleMode
import java.io.File
import media.HttpSourceFactory
import media.LocalSourceFactory
import media.MediaCache
import media.MediaConfig
import media.MediaFactoryImpl
import state.PlayerState

class DefaultVideoPlayer(
    context: Context,
    url: String,
    progressInterval: Long,
    isMuted: Boolean,
    isLooped: Boolean,
    isAlphaChannel: Boolean,
    scaleMode: AdnMediaScaleMode,
    onFirstFrameRendered: () -> Unit,
    onPlayerStateChanged: (PlayerState) -> Unit,
    onProgressChanged: (PlaybackProgress) -> Unit,
    onError: (AdError) -> Unit,
) : VideoPlayer by MediaFactoryImpl(
    HttpSourceFactory(context, MediaConfig(MediaCache(context, File(context.cacheDir, "native_video"), 50L shl 20))),
    LocalSourceFactory(context),
).create(
    source = VideoSource.Remote(url),
    muted = isMuted,
    scaleMode = scaleMode,
    looping = isLooped,
    progressInterval = progressInterval,
    isAlphaChannel = isAlphaChannel,
    onFirstFrame = onFirstFrameRendered,
    onPlayerState = onPlayerStateChanged,
    onBuffer = {},
    onProgress = onProgressChanged,
    onError = onError,
)
