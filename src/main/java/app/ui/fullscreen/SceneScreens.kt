/*
 * Renders the three fullscreen ad scenes in Compose. Each screen collects its view model's
 * uiState, draws the scene's media to fill a box, then draws RenderControls last so the controls
 * sit on top. The video and image screens draw nothing while the state holds another kind of
 * content. On interactive media, both route taps through mainMediaTaps to the view model's
 * handleClick.
 */
package app.ui.fullscreen

import ads.creative.VideoSource
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import app.click.ClickPosition
import app.closebutton.AdVideoPlayer
import app.fullscreen.scene.AdViewModel
import app.fullscreen.scene.FullscreenHtmlViewModel
import app.fullscreen.scene.VideoScene
import app.fullscreen.scene.VideoSceneDelegate
import app.fullscreen.state.AdScreenContent
import coil.compose.AsyncImage
import io.adn.sdk.publisher.AdnClickElement

/** An HTML scene: the ad's web view under the controls. */
@Composable
internal fun FullscreenAdHtmlScreen(scene: FullscreenHtmlViewModel) {
    val state by scene.uiState.collectAsState()
    val view by scene.htmlView.collectAsState()
    Box(Modifier.fillMaxSize()) {
        // The factory hands back the view model's existing web view rather than building one, so
        // nothing is drawn until htmlView emits a non-null view.
        view?.let { AndroidView(factory = { _ -> it }, modifier = Modifier.fillMaxSize()) }
        RenderControls(scene, state)
    }
}

/** A video scene: the player, then the controls; a tap on an interactive video is a main-media click. */
@Composable
internal fun FullscreenAdVideoScreen(scene: VideoSceneDelegate) {
    val state by scene.uiState.collectAsState()
    // While content is not a Video, the composable returns early, so neither the player nor the
    // controls are shown.
    val content = state.content as? AdScreenContent.Video ?: return
    Box(Modifier.fillMaxSize().mainMediaTaps(scene, content.isVideoInteractive)) {
        // The player appears only once the video is loaded. Its source prefers the downloaded file
        // and falls back to the remote URL, and playback is marked as playing on the first
        // rendered frame.
        content.loaded?.let { video ->
            AdVideoPlayer(
                uuid = state.uuid,
                playerFactory = {
                    scene.createVideoPlayer(
                        source = video.file?.let { VideoSource.Local(it.path) } ?: VideoSource.Remote(video.url),
                        startMs = content.positionMs,
                        autoPlay = content.playing,
                        muted = state.muted,
                        onFirstFrameRendered = { scene.setVideoPlaying(true) },
                        onPlayerStateChanged = scene::onPlayerState,
                        onProgressChanged = scene::onPlaybackProgress,
                        onBufferingUpdate = scene::onBufferingUpdate,
                        onError = scene::onLoadFailed,
                    )
                },
                isPlaying = content.playing,
                isMuted = state.muted,
                shouldRelease = true,
            )
        }
        RenderControls(scene, state)
    }
}

/** An image scene: the image, fitted, under the controls. */
@Composable
internal fun VideoSceneScreen(scene: VideoScene) {
    val state by scene.uiState.collectAsState()
    val content = state.content as? AdScreenContent.Image ?: return
    Box(Modifier.fillMaxSize().mainMediaTaps(scene, content.isVideoInteractive)) {
        content.asset?.let {
            // The model prefers the cached file over the URL, and Fit keeps the whole image
            // visible inside the box.
            AsyncImage(model = it.file ?: it.url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        RenderControls(scene, state)
    }
}

/**
 * When the media is not interactive, the modifier is returned unchanged and taps are not caught.
 * The pointerInput key restarts detection if the scene changes.
 */
private fun Modifier.mainMediaTaps(scene: AdViewModel, interactive: Boolean): Modifier =
    if (!interactive) this else pointerInput(scene) {
        // The click position is the tap's offset within the box, and autoClose = false keeps the
        // ad open after the click.
        detectTapGestures { scene.handleClick(AdnClickElement.MainMedia, ClickPosition(it.x, it.y), autoClose = false) }
    }
