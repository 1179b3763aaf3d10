package app.fullscreen.scene

import ads.creative.AdClickEvent
import ads.creative.AdEvent
import ads.creative.AdScene
import ads.creative.ClickThroughTarget
import ads.creative.CloseMethod
import ads.creative.CloseOrigin
import ads.creative.LoadResult
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import app.fullscreen.state.BackgroundStyle
import app.reporting.DiagnosticReporter
import app.telemetry.DiagnosticEventBuilder
import app.tracking.mapping.toClickEventParams
import app.tracking.mapping.toShowEventParams
import app.ui.fullscreen.FullscreenAdScreen
import core.TrackerSink
import errors.AdError
import io.adn.sdk.publisher.AdnClickElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lifecycle.ActivityCallbacks
import state.SceneState

/** What the fullscreen screen draws: the active scene and, above it, an overlay scene. */
data class ScreenState(
    val backgroundColor: Color = Color.Black,
    val sceneIndex: Int? = null,
    val style: BackgroundStyle = BackgroundStyle.Plain,
    val overlayIndex: Int? = null,
)

/**
 * A loaded fullscreen ad being shown: puts [FullscreenAdScreen] on the activity, plays the scenes
 * in order (a closed scene hands over to the next, the final one closes the ad), sends the
 * impression, click and scene-close trackers, and emits the ad's [AdEvent]s.
 */
class FullscreenAdInstance(
    private val ad: LoadResult,
    val scenes: List<AdViewModel>,
    private val callbacks: ActivityCallbacks,
    private val diagnosticReporter: DiagnosticReporter,
    private val trackerSink: TrackerSink,
) : EventReporter {
    private val screenState = MutableStateFlow(ScreenState())
    val screenStateFlow: StateFlow<ScreenState> = screenState.asStateFlow()
    private val adEvents = Channel<AdEvent>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val showEvent = DiagnosticEventBuilder.AdShowEvent(ad)
    private var activity: Activity? = null
    private var view: View? = null
    private var current: AdViewModel? = null
    private var impressionSent = false
    private var closed = false

    /** Buffered until collected, so events of a show that starts before the collector are kept. */
    fun events(): Flow<AdEvent> = adEvents.receiveAsFlow()

    /** Shows the ad once; the activity's destruction closes it. */
    fun show(activity: Activity) {
        if (this.activity != null || closed) return
        this.activity = activity
        diagnosticReporter.reportStart(showEvent)
        view = ComposeView(activity).apply { setContent { FullscreenAdScreen(this@FullscreenAdInstance) } }
        activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        callbacks.observe(onDestroy = { close(CloseOrigin.System, skipped = true) })
        showScene(0)
    }

    fun destroy() {
        closed = true
        scenes.forEach { it.destroy() }
        removeView()
        callbacks.release()
        scope.cancel()
        adEvents.close()
    }

    private fun showScene(index: Int) {
        val scene = scenes.getOrNull(index) ?: return close(CloseOrigin.System, skipped = true)
        val host = activity ?: return
        current = scene
        scene.setListener(this)
        screenState.update { it.copy(sceneIndex = index) }
        scope.launch {
            scene.loadAndShow(host)
            if (scene.getLoadState() != SceneState.Ready) return@launch
            scene.onShow()
            scene.notifyDisplayedListener()
            startAutoClose(scene)
        }
    }

    /** A positive autoCloseSeconds closes the scene by itself when its timer runs out. */
    private fun startAutoClose(scene: AdViewModel) {
        if (scene.getScene().config.closeConfig.autoCloseSeconds <= 0) return
        val timer = scene.getAutoCloseTimer()
        timer.resume()
        scope.launch {
            timer.remainingMillis.first { it == 0L }
            if (current === scene) scene.onStopped(autoClosed = true)
        }
    }

    private fun controllerOf(scene: AdScene): AdViewModel? = scenes.firstOrNull { it.getScene() === scene }

    override fun onDisplayed(scene: AdScene) {
        if (impressionSent) return
        impressionSent = true
        trackerSink.sendImpressions(ad.impressionTrackers)
        adEvents.trySend(AdEvent.Impression)
    }

    /** Close closes the scene; privacy is only counted; every other element clicks through. */
    override fun onClickEvent(scene: AdScene, event: AdClickEvent) {
        when (event.element()) {
            AdnClickElement.Close -> controllerOf(scene)?.onStopped(autoClosed = false)
            AdnClickElement.Privacy -> Unit
            else -> {
                (scene.clickThroughTarget as? ClickThroughTarget.Fullscreen)
                    ?.let { trackerSink.openLinkWithTracking(it, event) }
                    ?: trackerSink.openLink(scene.clickThroughTarget, event)
                trackerSink.sendTrackers(ad.assetsClickEvents, event.toClickEventParams())
                adEvents.trySend(AdEvent.Click)
            }
        }
    }

    /** A scene that fails to load is skipped. */
    override fun onLoadError(scene: AdScene, error: AdError) {
        val controller = controllerOf(scene) ?: return
        controller.onSceneSkipped()
        controller.onStopped(autoClosed = true)
    }

    /** The scene has closed: its close trackers go out, then the next scene shows or the ad closes. */
    override fun onSceneDetached(scene: AdScene) {
        val controller = controllerOf(scene) ?: return
        val closeState = controller.getCloseState()
        trackerSink.sendTrackers(ad.sceneCloseTrackers, closeState.toShowEventParams())
        val next = scenes.indexOf(controller) + 1
        if (scene.isFinalScene || next >= scenes.size) {
            val origin = if (closeState.closeType() == CloseMethod.USER) CloseOrigin.User else CloseOrigin.System
            close(origin, skipped = closeState.closeType() == CloseMethod.SKIP)
        } else {
            showScene(next)
        }
    }

    /** The scene's content asked to be dismissed: it closes as by the user. */
    override fun onDismiss() {
        current?.onStopped(autoClosed = false)
    }

    private fun close(origin: CloseOrigin, skipped: Boolean) {
        if (closed) return
        closed = true
        current = null
        showEvent.setCloseSource(origin)
        diagnosticReporter.reportSuccess(showEvent)
        removeView()
        adEvents.trySend(AdEvent.Closed(skipped))
    }

    private fun removeView() {
        (view?.parent as? ViewGroup)?.removeView(view)
        view = null
    }
}
