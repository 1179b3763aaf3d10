package app.fullscreen.scene

import ads.creative.AdScene
import ads.creative.AssetLoadResult
import android.app.Activity
import android.view.View
import app.assets.PrepareAssetsUseCase
import app.fullscreen.state.AdSceneState
import errors.AdError
import errors.ErrorCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import state.SceneState

/**
 * An HTML scene: once the scene's assets are ready, its HTML ad is loaded into the ad's web view
 * (unless the load already did) and that view is what the screen shows.
 */
internal class FullscreenHtmlViewModel(
    private val scene: AdScene.Standard,
    private val prepareAssetsUseCase: PrepareAssetsUseCase,
    private val delegate: SceneController,
    sceneState: MutableStateFlow<AdSceneState>,
) : AdViewModel(delegate, sceneState) {
    val uiState: StateFlow<AdSceneState> = sceneState.asStateFlow()
    private val adView = MutableStateFlow<View?>(null)
    val htmlView: StateFlow<View?> = adView.asStateFlow()

    override suspend fun loadAndShow(activity: Activity) {
        delegate.loadAndShow(activity)
        if (getLoadState() != SceneState.Ready) return
        val html = prepareAssetsUseCase.prepare(activity, scene).getOrNull() as? AssetLoadResult.Ad ?: return
        val loaded = if (html.canBeDisplayed) Result.success(Unit) else when (html) {
            is AssetLoadResult.Ad.Markup -> html.ad.loadMarkup(activity, html.asset.file!!.readText())
            is AssetLoadResult.Ad.Url -> html.ad.loadUrl(activity, html.url)
        }
        loaded.onFailure { onLoadFailed(AdError(ErrorCode.WebviewLoadError, it.message)) }
            .onSuccess { adView.value = html.ad.view }
    }
}
