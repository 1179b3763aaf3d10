/*
 * Runs one fullscreen ad scene. It prepares the scene's assets and writes load results, scale,
 * bubble, mute and file-path changes into a MutableStateFlow of AdSceneState that it shares with
 * its callers, and it sends lifecycle, click and close events to an optional EventReporter and to
 * DiagnosticReporter. loadAndShow runs awaitAndShow, which sets loadState to Ready or Failed, and
 * then applies the promoted app's file path. Displayed, shown, clicked and destroyed handling goes
 * through SceneEventFlags.runOnce, keyed by AdSceneEvent. onStopped reports the final load state
 * against the shown event and then drops the listener.
 */
package app.fullscreen.scene

import android.app.Activity
import ads.creative.AdAssetUtils
import ads.creative.AdInteractionEvent
import ads.creative.AdScene
import ads.creative.AssetLoadResult
import ads.creative.AssetShowEvent
import adn.cache.AdPlaybackMetrics
import app.assets.PrepareAssetsUseCase
import app.click.ClickPosition
import app.events.SceneEventFlags
import app.progress.AdProgress
import app.reporting.DiagnosticReporter
import app.telemetry.DiagnosticEventBuilder
import io.adn.sdk.publisher.AdnClickElement
import kotlinx.coroutines.flow.MutableStateFlow
import ads.view.AdViewEvents
import app.fullscreen.state.AdLoadState
import app.fullscreen.state.AdSceneEvent
import app.fullscreen.state.AdSceneState
import app.tracking.mapping.createClickEvent
import errors.AdError
import errors.AdErrorFactory
import errors.ErrorCode
import logging.Logger
import state.SceneState

internal class FullscreenSceneDelegate(
    private val scene: AdScene,
    private val prepareAssetsUseCase: PrepareAssetsUseCase,
    private val diagnosticReporter: DiagnosticReporter,
    private val sceneUiState: MutableStateFlow<AdSceneState>,
    private val sceneCloseMetrics: AdPlaybackMetrics,
) : SceneController {
    /**
     * The Long literal makes the product a Long, so an autoCloseSeconds of 5 gives a 5000 ms
     * duration that moves in 1000 ms steps.
     */
    private val autoCloseTimer =
        AdProgress(
            durationMs = scene.config.closeConfig.autoCloseSeconds * 1000L,
            intervalMs = 1000L,
        )
    private val sceneEvents = SceneEventFlags()
    private val shownEvent = DiagnosticEventBuilder.SceneShowEvent(scene)
    private val skippedEvent = DiagnosticEventBuilder.SceneSkippedEvent(scene)
    private val clickEvent = DiagnosticEventBuilder.SceneClickEvent(scene)
    /**
     * This is read once, at construction, and it decides whether handleMainMediaClick can take
     * over a main-media tap.
     */
    private val mainMediaClickable = scene.config.bubbleOverlayConfig.enabled

    /**
     * This stays null until markShown runs, so a click reported before onShow carries a null
     * timeShow.
     */
    private var shownAtMillis: Long? = null
    private var listener: EventReporter? = null
    /**
     * A GoToStore click sets this and detachListener clears it; onAppForeground reads it to close
     * the scene instead of showing the bubble again.
     */
    private var storeNavigated = false
    /**
     * This starts as Idle and changes to Ready or Failed; while it is Idle, reportLoadState sends
     * nothing.
     */
    private var loadState: SceneState = SceneState.Idle

    override fun onSceneSkipped() {
        sceneCloseMetrics.markSkipped()
        // The lambda copies the current loadState into skippedEvent through reportSkipped.
        diagnosticReporter.reportEvent(skippedEvent) { reportSkipped() }
    }
    override fun getScene(): AdScene = scene
    override fun getLoadState(): SceneState = loadState
    override fun getCloseState(): AssetShowEvent = sceneCloseMetrics.toSnapshot()
    override fun getAutoCloseTimer(): AdProgress = autoCloseTimer
    override fun wasClicked() = sceneEvents.hasEvent(AdSceneEvent.Clicked)

    /**
     * A rendering error string is wrapped as AssetRenderingError and goes down the same failure
     * path as an asset-preparation error.
     */
    override fun onError(error: String) { onLoadFailed(AdError(ErrorCode.AssetRenderingError, error)) }
    override fun setListener(listener: EventReporter) { this.listener = listener }
    override fun notifyDisplayedListener() { sceneEvents.runOnce(AdSceneEvent.Displayed) { notifyDisplayed() } }

    /**
     * recordClose runs first so shownEvent already holds autoClosed when reportLoadState reports
     * it, and the listener is detached last so it still gets onSceneDetached.
     */
    override fun onStopped(autoClosed: Boolean) {
        recordClose(autoClosed)
        reportLoadState()
        detachListener()
    }

    override fun onDismiss() { listener?.onDismiss() }
    override fun onViewEvent(type: AdViewEvents) { sceneCloseMetrics.recordProgress(type) }

    override fun destroy() {
        // This releases the prepared assets and clears the listener without calling
        // onSceneDetached.
        sceneEvents.runOnce(AdSceneEvent.Destroyed) {
            listener = null
            prepareAssetsUseCase.release(scene)
        }
    }

    override fun onClicked() { dispatchClicked() }
    override fun addBufferingPosition(position: Double) { shownEvent.addBufferingPosition(position) }
    override fun onSceneEvent(event: AdInteractionEvent, positionMs: Long) { sceneCloseMetrics.recordEvent(event, positionMs) }
    /**
     * On failure the scale goes back to 1 and the auto-close progress to 0, and the listener hears
     * of it only if one is still attached.
     */
    override fun onLoadFailed(error: AdError) {
        loadState = SceneState.Failed(error)
        applyScale(sceneUiState, 1f)
        autoCloseTimer.setProgress(0)
        listener?.onLoadError(scene, error)
    }

    /**
     * The file path is applied after awaitAndShow returns, whether the preparation succeeded or
     * failed.
     */
    override suspend fun loadAndShow(activity: Activity) { awaitAndShow(activity); applySceneFilePath() }

    override fun handleClick(
        element: AdnClickElement,
        point: ClickPosition?,
        autoClose: Boolean,
    ) {
        // A main-media tap that handleMainMediaClick takes stops here. It records no metrics
        // click, sends no listener click event and leaves the Clicked flag unset, so wasClicked
        // stays false.
        if (handleMainMediaClick(element, point)) return
        sceneCloseMetrics.recordClick(element)
        reportClick(element, point, autoClose)
        dispatchClicked()
        // Only clicks that reach this point count as user-initiated in the diagnostic click event.
        dispatchClickEvent(element, userInitiated = true)
        markStoreNavigation(element)
    }

    /**
     * Going to the background calls markViewStart; on return, flushTimers runs before anything
     * else.
     */
    override fun onAppBackground() { sceneCloseMetrics.markViewStart() }
    override fun onAppForeground() {
        sceneCloseMetrics.flushTimers()
        // Coming back from the store closes the scene instead of showing it again.
        if (storeNavigated) {
            onStopped(autoClosed = false)
            return
        }
        showPendingAsset()
    }

    override fun onShow() { sceneEvents.runOnce(AdSceneEvent.Shown) { markShown() } }

    override suspend fun onAssetReady(asset: AssetLoadResult) {
        loadState = SceneState.Ready
        updateAsset(sceneUiState, asset)
    }

    override fun showPendingAsset() {
        applyBubbleState(sceneUiState, AdLoadState.Pending)
    }

    override fun unmuteScene() {
        setMuted(sceneUiState, false)
    }

    /**
     * The let block returns Unit, which is not null, so the run branch executes only when
     * exceptionOrNull is null, and getOrThrow there cannot throw.
     */
    suspend fun awaitAndShow(activity: Activity) {
        val result = prepareAssetsUseCase.prepare(activity, scene)

        result.exceptionOrNull()?.let { error ->
            Logger.error(TAG, error)
            onLoadFailed(AdErrorFactory.create(error))
        } ?: run {
            val asset = result.getOrThrow()

            onAssetReady(asset)
        }
    }

    /**
     * Resetting storeNavigated means a later foreground return shows the pending bubble instead of
     * stopping the scene again.
     */
    private fun detachListener() {
        listener?.onSceneDetached(scene)
        storeNavigated = false
        listener = null
    }
    // A tap on the main media only shows the touch bubble when that is enabled.
    private fun handleMainMediaClick(
        clickElement: AdnClickElement,
        point: ClickPosition?,
    ): Boolean {
        // All three conditions must hold: the bubble overlay is enabled, the tap is on MainMedia,
        // and a point is given. If any one fails, the click is handled normally.
        if (!mainMediaClickable || clickElement !is AdnClickElement.MainMedia || point == null) return false
        showBubble(point)
        dispatchClickEvent(clickElement, userInitiated = false)
        return true
    }

    private fun markStoreNavigation(clickElement: AdnClickElement) {
        if (clickElement is AdnClickElement.GoToStore) {
            storeNavigated = true
        }
    }

    private fun applySceneFilePath() {
        // If there is no promoted app or no file path for it, the UI state is left unchanged.
        val promotedApp = scene.promotedApp ?: return
        val path = prepareAssetsUseCase.filePathFor(promotedApp)
            ?: return
        setSceneFilePath(sceneUiState, path)
    }

    private fun reportClick(
        clickElement: AdnClickElement,
        point: ClickPosition?,
        autoClose: Boolean,
    ) {
        // The click event carries the creative type, the tapped element, the point, the autoClose
        // flag and the time from shownAtMillis.
        val event =
            createClickEvent(scene.id, AdAssetUtils.creativeType(scene), clickElement, point, autoClose, timeShow = shownAtMillis)
        listener?.onClickEvent(scene, event)
    }

    private fun notifyDisplayed() { listener?.onDisplayed(scene) }
    private fun reportSkipped() { skippedEvent.setSceneState(loadState) }

    private fun markShown() {
        // The wall-clock show time is stored here for later click events, and the close metrics
        // timer starts at the same moment.
        shownAtMillis = System.currentTimeMillis()
        sceneCloseMetrics.startTimer()
        diagnosticReporter.reportEvent(shownEvent)
    }

    /**
     * Scale returns to 1 as part of the Clicked once-action, which also sets the flag that
     * wasClicked reads.
     */
    private fun dispatchClicked() { sceneEvents.runOnce(AdSceneEvent.Clicked) { restoreFullScale() } }
    private fun restoreFullScale() { applyScale(sceneUiState, 1f) }

    private fun dispatchClickEvent(
        element: AdnClickElement,
        userInitiated: Boolean,
    ) { diagnosticReporter.reportEvent(clickEvent) { reportClickEvent(element, userInitiated) } }

    private fun reportClickEvent(
        element: AdnClickElement,
        userInitiated: Boolean,
    ) { clickEvent.setClick(element, userInitiated) }

    private fun reportLoadState() {
        // Only a Failed or Ready state sends a result for shownEvent; Idle and any other state
        // send nothing.
        when (val state = loadState) {
            is SceneState.Failed -> diagnosticReporter.reportFailure(shownEvent, state.error)
            is SceneState.Ready -> diagnosticReporter.reportSuccess(shownEvent)
            else -> Unit
        }
    }

    private fun showBubble(point: ClickPosition) {
        applyBubbleState(sceneUiState, AdLoadState.SceneActionWithTouch(point))
    }

    private fun recordClose(autoClosed: Boolean) {
        sceneCloseMetrics.recordClose(autoClosed)
        shownEvent.setAutoClosed(autoClosed)
    }

    private companion object {
        const val TAG = "FullscreenSceneDelegate"
    }
}
