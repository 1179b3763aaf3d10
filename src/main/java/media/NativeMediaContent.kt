/*
 * Draws a native ad's main media in Compose: a clickable, full-size box holds a tracking view that
 * passes attach and visibility changes to the renderer, and the video or image is drawn on top
 * according to the renderer's type. The video path reads the renderer's playback state and lets
 * the renderer build the player. The image path reads the view model's state and checks that a
 * cached file still exists before drawing.
 */
package media

import ad.nativeview.AssetRenderer
import ad.nativeview.NativeVideoAdViewModel
import ad.nativeview.VideoAssetRenderer
import ads.creative.VideoSource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.closebutton.AdTrackingView
import app.closebutton.AdVideoPlayer
import coil.compose.AsyncImage
import io.adn.sdk.publisher.AdnNativePlayerEngine
import java.io.File
import util.BooleanToInt

/**
 * A native ad's main media: the image or the video of its renderer, over a tracked view that
 * reports how much of the media shows. A tap on it is the media's click.
 */
@Composable
internal fun NativeMediaContent(renderer: AssetRenderer, onClicked: () -> Unit) {
    // Keyed on the renderer, so a new renderer gets a new id while recompositions keep the old
    // one; the same id ties the tracking view to the video player.
    val uuid = remember(renderer) { BooleanToInt.generateUuid() }
    Box(Modifier.fillMaxSize().clickable(onClick = onClicked)) {
        AdTrackingView(
            uuid = uuid,
            modifier = Modifier.fillMaxSize(),
            visibilityTracker = renderer.visibilityTracker,
            onViewAttached = { renderer.attachView(it) },
            onVisiblePercentChanged = { renderer.onVisibilityChanged(it) },
            onViewDetached = { renderer.onVisibilityChanged(0f) },
        )
        // A renderer of neither type shows only the tracking view.
        when (renderer) {
            is VideoAssetRenderer -> NativeVideo(renderer, uuid)
            is NativeVideoAdViewModel -> NativeImage(renderer)
        }
    }
}

@Composable
private fun NativeVideo(renderer: VideoAssetRenderer, uuid: String) {
    // Each new state recomposes the player: isVisible drives play and pause, and isMuted drives
    // the sound.
    val state by renderer.playbackState.collectAsState()
    val context = LocalContext.current
    AdVideoPlayer(
        uuid = uuid,
        playerFactory = {
            renderer.getOrCreatePlayer(
                context = context,
                source = state.source,
                playerEngine = state.playerEngine,
                scaleMode = state.scaleMode,
                progressIntervalMillis = PROGRESS_INTERVAL_MILLIS,
                muted = state.isMuted,
                looping = false,
                onFirstFrameRendered = renderer::onRenderStart,
                onPlayerStateChanged = renderer::onPlaybackStateChanged,
                onProgressChanged = renderer::onProgress,
                onBufferingUpdate = renderer::addBufferingPosition,
                onError = { renderer.onError(it.message.orEmpty()) },
            )
        },
        isPlaying = state.isVisible,
        isMuted = state.isMuted,
        // The renderer keeps and releases the players of its factory; the built-in one is the view's.
        shouldRelease = state.playerEngine is AdnNativePlayerEngine.Default && state.source is VideoSource.Remote,
    )
}

/** A cached image whose file is gone falls back to the image's URL. */
@Composable
private fun NativeImage(viewModel: NativeVideoAdViewModel) {
    val state by viewModel.stateFlow.collectAsState()
    // Runs again whenever the URL changes. A value without a scheme separator is taken as a local
    // cache path and checked on disk; for example, a deleted cache file reports an error instead
    // of replaying.
    LaunchedEffect(state.url) {
        if (!state.url.contains("://") && !File(state.url).isFile) {
            viewModel.onError("The cached image ${state.url} is missing")
        } else {
            viewModel.onReplay()
        }
    }
    AsyncImage(model = state.url, contentDescription = null, modifier = Modifier.fillMaxSize())
}

/**
 * Player progress is reported every 250 ms, four times a second.
 */
private const val PROGRESS_INTERVAL_MILLIS = 250L
