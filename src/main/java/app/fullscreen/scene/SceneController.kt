package app.fullscreen.scene

import ads.creative.AdClickEvent
import ads.creative.AdInteractionEvent
import ads.creative.AdScene
import ads.creative.AssetLoadResult
import ads.creative.AssetShowEvent
import ads.view.AdViewEvents
import android.app.Activity
import app.click.ClickPosition
import app.progress.AdProgress
import errors.AdError
import io.adn.sdk.publisher.AdnClickElement
import state.SceneState

/** One scene of a shown fullscreen ad: its asset, clicks, close and diagnostics. */
interface SceneController {
    /** The scene is passed over without being shown. */
    fun onSceneSkipped()
    fun getScene(): AdScene
    fun getLoadState(): SceneState
    fun getCloseState(): AssetShowEvent
    fun getAutoCloseTimer(): AdProgress
    fun wasClicked(): Boolean
    fun onError(error: String)
    fun setListener(listener: EventReporter)
    fun notifyDisplayedListener()
    fun onStopped(autoClosed: Boolean)
    fun onDismiss()
    fun onViewEvent(type: AdViewEvents)
    fun destroy()
    fun onClicked()
    fun addBufferingPosition(position: Double)
    fun onSceneEvent(event: AdInteractionEvent, positionMs: Long)
    fun onLoadFailed(error: AdError)
    fun handleClick(element: AdnClickElement, point: ClickPosition?, autoClose: Boolean)
    fun onAppBackground()
    fun onAppForeground()
    fun onShow()
    fun showPendingAsset()
    fun unmuteScene()
    suspend fun onAssetReady(asset: AssetLoadResult)
    suspend fun loadAndShow(activity: Activity)
}

/** Hears what a scene reports: the ad shows, counts, clicks through and closes on these. */
interface EventReporter {
    fun onDismiss()
    fun onLoadError(scene: AdScene, error: AdError)
    fun onSceneDetached(scene: AdScene)
    fun onClickEvent(scene: AdScene, event: AdClickEvent)
    fun onDisplayed(scene: AdScene)
}
