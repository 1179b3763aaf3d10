/*
 * Wraps a SceneController for video scenes. Every SceneController member is forwarded to it
 * unchanged, and this class adds video-only updates to the same shared AdSceneState flow: the
 * playing flag, playback progress and player position. Playing and progress changes also go to an
 * optional playback host. When the player completes, the scene stops with autoClosed = true if it
 * was clicked or auto-close is enabled. createVideoPlayer builds a player with fixed settings and
 * hands the caller's callbacks through unchanged.
 */
package app.fullscreen.scene

import android.app.Activity
import ads.creative.AdInteractionEvent
import ads.creative.AdScene
import ads.creative.AssetLoadResult
import ads.creative.AssetShowEvent
import ads.creative.PlaybackProgress
import ads.creative.VideoSource
import app.click.ClickPosition
import errors.AdError
import state.PlayerState
import state.SceneState
import app.fullscreen.state.AdSceneState
import app.fullscreen.state.AdScreenContent
import ads.view.AdViewEvents
import core.AdRenderer as PlaybackHost
import app.player.VideoPlayer
import core.MediaFactory as VideoPlayerFactory
import app.progress.AdProgress
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnMediaScaleMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class VideoSceneDelegate(
    private val videoScene: AdScene.Video,
    private val videoPlayerFactory: VideoPlayerFactory,
    playbackHost: PlaybackHost?,
    private val sceneController: SceneController,
    private val sceneUiState: MutableStateFlow<AdSceneState>,
) : AdViewModel(sceneController, sceneUiState) {
    /**
     * The host may be null, and every call to it uses ?., so without a host only the UI state
     * changes.
     */
    private val playbackHost = playbackHost
    /**
     * uiState is a read-only view of the same flow that the wrapped controller and this class
     * write to.
     */
    private val uiStateFlow = sceneUiState.asStateFlow()
    val uiState: StateFlow<AdSceneState> get() = uiStateFlow

    override fun onSceneSkipped() {
        sceneController.onSceneSkipped()
    }
    /**
     * These overrides add no logic, so state such as the load state, the listener and the clicked
     * flag lives only in sceneController.
     */
    override fun getScene(): AdScene = sceneController.getScene()
    override fun getLoadState(): SceneState = sceneController.getLoadState()
    override fun getCloseState(): AssetShowEvent = sceneController.getCloseState()
    override fun getAutoCloseTimer(): AdProgress = sceneController.getAutoCloseTimer()
    override fun wasClicked(): Boolean = sceneController.wasClicked()
    override fun onError(error: String) = sceneController.onError(error)
    override fun setListener(listener: EventReporter) = sceneController.setListener(listener)
    override fun notifyDisplayedListener() = sceneController.notifyDisplayedListener()
    override fun onStopped(autoClosed: Boolean) = sceneController.onStopped(autoClosed)
    override fun onDismiss() = sceneController.onDismiss()
    override fun onViewEvent(type: AdViewEvents) = sceneController.onViewEvent(type)
    override fun destroy() = sceneController.destroy()
    override fun onClicked() = sceneController.onClicked()
    override fun addBufferingPosition(position: Double) = sceneController.addBufferingPosition(position)
    override fun onSceneEvent(event: AdInteractionEvent, positionMs: Long) = sceneController.onSceneEvent(event, positionMs)
    override fun onLoadFailed(error: AdError) = sceneController.onLoadFailed(error)
    override fun onAppBackground() = sceneController.onAppBackground()
    override fun onAppForeground() = sceneController.onAppForeground()
    override fun onShow() = sceneController.onShow()
    override fun showPendingAsset() = sceneController.showPendingAsset()
    override fun unmuteScene() = sceneController.unmuteScene()
    override suspend fun onAssetReady(asset: AssetLoadResult) = sceneController.onAssetReady(asset)

    override suspend fun loadAndShow(activity: Activity) = sceneController.loadAndShow(activity)

    override fun handleClick(
        element: AdnClickElement,
        point: ClickPosition?,
        autoClose: Boolean,
    ) = sceneController.handleClick(element, point, autoClose)

    fun setVideoPlaying(value: Boolean) {
        playbackHost?.setPlaying(value)
        // The UI update runs even when there is no host, and it requires Video content.
        sceneUiState.update { current -> current.copy(content = updatePlaying(current.content, value)) }
    }

    fun onPlayerState(state: PlayerState) {
        // The two checks are independent: a Position state only updates positionMs, and only
        // Completed can close the scene.
        if (state is PlayerState.Position) {
            sceneUiState.update { current -> current.copy(content = updatePosition(current.content, state.positionMs)) }
        }
        // The stop goes through the wrapped controller's onStopped, so close metrics, load-state
        // reporting and listener detaching all happen there.
        if (state == PlayerState.Completed && shouldCloseOnComplete()) {
            onStopped(autoClosed = true)
        }
    }

    /**
     * The position is passed to addBufferingPosition on the wrapped controller.
     */
    fun onBufferingUpdate(position: Double) { addBufferingPosition(position) }

    fun onPlaybackProgress(progress: PlaybackProgress) {
        // The host receives the progress before the UI state is updated.
        playbackHost?.onProgress(progress)
        sceneUiState.update { current -> current.copy(content = updateProgress(current.content, progress)) }
    }

    /**
     * These three helpers throw ClassCastException unless the content is Video, so they only
     * suit video scenes that render Video content.
     */
    private fun updatePlaying(
        current: AdScreenContent,
        value: Boolean,
    ): AdScreenContent = (current as AdScreenContent.Video).copy(playing = value)

    private fun updateProgress(
        current: AdScreenContent,
        progress: PlaybackProgress,
    ): AdScreenContent = (current as AdScreenContent.Video).copy(progress = progress)

    private fun updatePosition(
        current: AdScreenContent,
        positionMs: Long,
    ): AdScreenContent = (current as AdScreenContent.Video).copy(positionMs = positionMs)

    /**
     * A click forces the close on completion even when auto-close is off.
     */
    private fun shouldCloseOnComplete(): Boolean = wasClicked() || videoScene.config.isAutoCloseEnabled

    /**
     * Controls are always off, scaling is Fit and looping is off. The named arguments map each
     * callback to its factory parameter, for example onFirstFrameRendered to onFirstFrame.
     */
    fun createVideoPlayer(
        source: VideoSource,
        startMs: Long,
        autoPlay: Boolean,
        muted: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (PlayerState) -> Unit,
        onProgressChanged: (PlaybackProgress) -> Unit,
        onBufferingUpdate: (Double) -> Unit,
        onError: (AdError) -> Unit,
    ): VideoPlayer = videoPlayerFactory.create(
        source = source,
        startMs = startMs,
        autoPlay = autoPlay,
        muted = muted,
        controlsEnabled = false,
        scaleMode = AdnMediaScaleMode.Fit,
        looping = false,
        onFirstFrame = onFirstFrameRendered,
        onPlayerState = onPlayerStateChanged,
        onBuffer = onBufferingUpdate,
        onProgress = onProgressChanged,
        onError = onError,
    )
}
