package app.fullscreen.scene

import app.fullscreen.state.AdSceneState
import app.progress.AdProgress
import io.adn.sdk.publisher.AdnClickElement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * A scene as the screen draws it: its controller plus what the controls do. The close countdown
 * runs for the scene's closeConfig.timeoutSeconds.
 */
abstract class AdViewModel(
    controller: SceneController,
    private val state: MutableStateFlow<AdSceneState>,
) : SceneController by controller {
    private val closeCountdown by lazy {
        AdProgress(controller.getScene().config.closeConfig.timeoutSeconds * 1000L, 1000L)
    }

    /** A tap on a control; the scene's listener opens, counts or closes on it. */
    fun sendClick(element: AdnClickElement) = handleClick(element, null, autoClose = false)

    fun setEndCardVisible(show: Boolean) = state.update { it.copy(storeOverlayHidden = !show) }

    /** Hides the touch bubble. */
    fun dismissOverlay() = showPendingAsset()

    /** The privacy button's tap. */
    fun sendPrivacyClick() = sendClick(AdnClickElement.Privacy)

    fun progress(): AdProgress = closeCountdown
}
