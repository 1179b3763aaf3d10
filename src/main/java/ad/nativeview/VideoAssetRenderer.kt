/*
 * Extends the base renderer for video. It builds or reuses a player, mirrors playback into a
 * StateFlow of VideoPlaybackState, and forwards mute and progress to the video tracker and the
 * measurement controller. Media options set the playback visibility threshold, engine, scale mode
 * and mute. Visibility changes feed the base diagnostics and also pause the player when the ratio
 * is at or below the threshold. The first progress with a positive position calls stopRendering,
 * which fires the impression and ends the measurement session. destroy runs the base teardown and
 * then releases the stored player.
 */
package ad.nativeview

import ads.creative.AdAssetContainer
import ads.creative.PlaybackProgress
import ads.creative.VideoSource
import android.content.Context
import app.reporting.DiagnosticReporter
import errors.AdError
import playback.VideoPlaybackState
import mappers.initialPlaybackState
import visibility.VisibilityTracker
import io.adn.sdk.publisher.AdnMediaMute
import io.adn.sdk.publisher.AdnMediaScaleMode
import io.adn.sdk.publisher.AdnNativeMediaOptions
import io.adn.sdk.publisher.AdnNativePlayerEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import state.SceneState
import measurement.VideoMeasurementController
import app.player.VideoPlayer
import core.MediaFactory
import core.AdRenderer
import player.DefaultVideoPlayer
import state.PlayerState

internal class VideoAssetRenderer(
    private val videoAsset: AdAssetContainer.AdAsset.Video,
    private val playerFactory: MediaFactory,
    private val videoTracker: AdRenderer,
    private val measurementController: VideoMeasurementController,
    diagnosticReporter: DiagnosticReporter,
    visibilityTracker: VisibilityTracker = VisibilityTracker(),
) : AssetRenderer(
        asset = videoAsset,
        visibilityTracker = visibilityTracker,
        adMeasurementController = measurementController,
        diagnosticReporter = diagnosticReporter,
    ) {
    /**
     * Seeded from the asset; every change goes through update, so collectors of playbackState see
     * each new copy.
     */
    private val stateFlow = MutableStateFlow(initialPlaybackState(videoAsset))
    val playbackState: StateFlow<VideoPlaybackState> = stateFlow.asStateFlow()

    /**
     * Holds only players made by createOrReusePlayer; a player from createDefaultPlayer is
     * returned to the caller and is not kept here.
     */
    private var player: VideoPlayer? = null
    /**
     * The ratio must be strictly above this for playback to count as visible; applyMediaOptions
     * accepts only values strictly between 0 and 1.
     */
    private var playbackVisibilityThreshold: Float = 0.5f

    fun getOrCreatePlayer(
        context: Context,
        source: VideoSource,
        playerEngine: AdnNativePlayerEngine,
        scaleMode: AdnMediaScaleMode,
        progressIntervalMillis: Long,
        muted: Boolean,
        looping: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (PlayerState) -> Unit,
        onProgressChanged: (PlaybackProgress) -> Unit,
        onBufferingUpdate: (durationMillis: Double) -> Unit,
        onError: (AdError) -> Unit,
    ): VideoPlayer =
        when {
            // Only the Default engine with a Remote source gets a DefaultVideoPlayer, and that
            // branch does not pass onBufferingUpdate; every other pairing, including Default with
            // a non-remote source, goes to createOrReusePlayer.
            playerEngine is AdnNativePlayerEngine.Default && source is VideoSource.Remote ->
                createDefaultPlayer(
                    context = context,
                    source = source,
                    scaleMode = scaleMode,
                    progressIntervalMillis = progressIntervalMillis,
                    muted = muted,
                    looping = looping,
                    onFirstFrameRendered = onFirstFrameRendered,
                    onPlayerStateChanged = onPlayerStateChanged,
                    onProgressChanged = onProgressChanged,
                    onError = onError,
                )

            else ->
                createOrReusePlayer(
                    source = source,
                    engine = playerEngine,
                    scaleMode = scaleMode,
                    progressIntervalMillis = progressIntervalMillis,
                    muted = muted,
                    looping = looping,
                    onFirstFrameRendered = onFirstFrameRendered,
                    onPlayerStateChanged = onPlayerStateChanged,
                    onProgressChanged = onProgressChanged,
                    onBufferingUpdate = onBufferingUpdate,
                    onError = onError,
                )
        }

    override fun onRenderStart() {
        super.onRenderStart()
        measurementController.onRenderStart()
    }

    /**
     * Two thresholds apply here: the base uses 0.01 for diagnostics and this method uses
     * playbackVisibilityThreshold. With 0.5, a ratio of 0.3 reports visible to diagnostics but
     * marks playback as not visible and pauses the player.
     */
    override fun onVisibilityChanged(ratio: Float) {
        super.onVisibilityChanged(ratio)
        val visible = ratio > playbackVisibilityThreshold
        stateFlow.update { it.copy(isVisible = visible) }
        // This only pauses; nothing in this class resumes playback.
        if (!visible) player?.pause()
    }

    override fun destroy() {
        // Base teardown runs first, then the stored player is released.
        super.destroy()
        releasePlayer()
    }

    /**
     * The same mute value goes to the state flow, the tracker and the measurement controller, so
     * all three agree.
     */
    fun setMuted(isMuted: Boolean) {
        stateFlow.update { it.copy(isMuted = isMuted) }
        videoTracker.setMuted(isMuted)
        measurementController.setMuted(isMuted)
    }

    /**
     * Only Position states move the position. Other states are ignored.
     */
    fun onPlaybackStateChanged(state: PlayerState) {
        (state as? PlayerState.Position)?.let { updateProgress(it.positionMs) }
    }

    /**
     * Buffering is recorded only on the diagnostic showEvent.
     */
    fun addBufferingPosition(duration: Double) {
        showEvent.addBufferingPosition(duration)
    }

    fun onProgress(progress: PlaybackProgress) {
        // A zero position does not count. The first positive position triggers stopRendering, and
        // later calls return early on the released flag.
        if (progress.positionMillis > 0L) {
            stopRendering()
        }
        updateProgress(progress.positionMillis)
        // Progress means the video plays; the tracker sends its start once.
        videoTracker.setPlaying(true)
        videoTracker.onProgress(progress)
        measurementController.onProgress(progress)
    }

    /**
     * Sets Released without the impression and session end that stopRendering performs.
     */
    fun markStopped() {
        renderState = SceneState.Released
    }

    fun releasePlayer() {
        // Clearing the field makes the next createOrReusePlayer call build a new player.
        player?.release()
        player = null
    }

    override fun applyMediaOptions(options: AdnNativeMediaOptions) {
        // A null or out-of-range threshold keeps the previous value: 0 and 1.0 are ignored, while
        // 0.7 is applied.
        options.playbackVisibilityThreshold
            ?.takeIf { it > 0.0f && it < 1.0f }
            ?.let { playbackVisibilityThreshold = it }
        stateFlow.update {
            it.copy(
                playerEngine = options.playerEngine,
                scaleMode = options.scaleMode,
            ).run {
                // Default mute leaves the mute fields as they are; Custom turns off default mute
                // and applies its own value.
                when (val mute = options.muteState) {
                    AdnMediaMute.Default -> this
                    is AdnMediaMute.Custom -> copy(useDefaultMute = false, isMuted = mute.isMuted)
                }
            }
        }
    }

    private fun createDefaultPlayer(
        context: Context,
        source: VideoSource.Remote,
        scaleMode: AdnMediaScaleMode,
        progressIntervalMillis: Long,
        muted: Boolean,
        looping: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (PlayerState) -> Unit,
        onProgressChanged: (PlaybackProgress) -> Unit,
        onError: (AdError) -> Unit,
    ): VideoPlayer =
        DefaultVideoPlayer(
            context = context,
            url = source.url,
            progressInterval = progressIntervalMillis,
            isMuted = muted,
            isLooped = looping,
            isAlphaChannel = true,
            scaleMode = scaleMode,
            onFirstFrameRendered = onFirstFrameRendered,
            onPlayerStateChanged = onPlayerStateChanged,
            onProgressChanged = onProgressChanged,
            onError = onError,
        )

    private fun createOrReusePlayer(
        source: VideoSource,
        engine: AdnNativePlayerEngine,
        scaleMode: AdnMediaScaleMode,
        progressIntervalMillis: Long,
        muted: Boolean,
        looping: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (PlayerState) -> Unit,
        onProgressChanged: (PlaybackProgress) -> Unit,
        onBufferingUpdate: (durationMillis: Double) -> Unit,
        onError: (AdError) -> Unit,
    ): VideoPlayer {
        // Only Exo engines carry the shared-player and texture-surface flags; any other engine
        // leaves both false.
        val exoEngine = engine as? AdnNativePlayerEngine.Exo
        val useSharedPlayer = exoEngine?.useSharedPlayer == true
        val useTextureSurface = exoEngine?.useTextureSurface == true
        val currentPlayer = player

        // A shared player is reused only while it is still alive
        val reusablePlayer =
            currentPlayer
                .takeIf { useSharedPlayer && it != null && !it.isDestroyed() }

        // Reuse needs the shared flag, a stored player and a player that is not destroyed.
        // Otherwise the factory builds a new player, which replaces the stored reference.
        return reusablePlayer
            ?: playerFactory
                .create(
                    source = source,
                    progressInterval = progressIntervalMillis,
                    muted = muted,
                    looping = looping,
                    isAlphaChannel = true,
                    scaleMode = scaleMode,
                    useTextureSurface = useTextureSurface,
                    onFirstFrame = onFirstFrameRendered,
                    onPlayerState = onPlayerStateChanged,
                    onBuffer = onBufferingUpdate,
                    onProgress = onProgressChanged,
                    onError = onError,
                ).also { created ->
                    player = created
                }
    }

    private fun updateProgress(progressMillis: Long) {
        // Non-positive positions are dropped, so a Position of 0 leaves the last progress value in
        // place.
        if (progressMillis <= 0L) return
        stateFlow.update { it.copy(progressMillis = progressMillis) }
    }
}
