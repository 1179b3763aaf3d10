/*
 * Draws the overlay controls of a fullscreen ad scene inside a Box and routes their taps to
 * AdViewModel. RenderControls reads the scene config, promoted-app holder, close config and load
 * state from the scene state. It then draws each optional control that its config enables, and the
 * close button last, so it sits above the others in the Box. The private extension functions turn
 * each callback into a sendClick with one click element, or into another view-model call.
 */
package app.ui.fullscreen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import ads.creative.CloseConfig
import ads.creative.AdConfig
import app.closebutton.CloseButton
import app.closebutton.CtaButton
import app.closebutton.PrivacyButton
import app.closebutton.ScreenContent
import app.closebutton.StoreOverlay
import ads.action.EndCardAction
import app.fullscreen.scene.AdViewModel
import app.fullscreen.state.AdConfigHolder
import app.fullscreen.state.AdLoadState
import app.fullscreen.state.AdSceneState
import io.adn.sdk.publisher.AdnClickElement
import androidx.compose.ui.Alignment
import io.adn.sdk.R

@Composable
internal fun BoxScope.RenderControls(
    viewModel: AdViewModel,
    uiState: AdSceneState,
) {
    // Nothing is drawn until the scene state reports ready, so every config read below runs only
    // for a ready scene.
    if (!uiState.isReady()) {
        return
    }
    val sceneConfig: AdConfig = uiState.scene().config
    val promotedApp: AdConfigHolder? = uiState.promotedAppInfo()
    val closeConfig: CloseConfig = uiState.closeConfig()
    val loadState = uiState.loadState()
    val isTouchLoad = loadState is AdLoadState.SceneActionWithTouch
    // The bubble overlay needs both a touch-triggered load, whose click position places it, and
    // promoted-app data to show.
    if (isTouchLoad && promotedApp != null) {
        ScreenContent(
            clickPosition = loadState.clickPosition,
            promotedAppInfo = promotedApp,
            style = sceneConfig.bubbleOverlayConfig,
            ctaText = sceneConfig.ctaConfig.text,
            onBubbleOverlayClick = { viewModel.onBubbleOverlayClick() },
            onOverlayDismiss = { viewModel.onOverlayDismiss() },
        )
    }
    if (sceneConfig.privacyConfig.isEnabled) {
        PrivacyButton(
            config = sceneConfig.privacyConfig,
            onClick = { viewModel.onPrivacyClick() },
        )
    }
    if (sceneConfig.ctaConfig.enabled) {
        CtaButton(
            config = sceneConfig.ctaConfig,
            promotedApp = promotedApp,
        ) { viewModel.onCtaClick() }
    }
    // The store overlay shows only when it is configured, promoted-app data exists and the state
    // has not hidden it. Its delay is passed as a Double, and it sits centered or at the bottom
    // center.
    if (sceneConfig.storeOverlayConfig.hasStoreOverlay &&
        promotedApp != null &&
        !uiState.isStoreOverlayHidden()
    ) {
        StoreOverlay(
            delaySeconds = sceneConfig.storeOverlayConfig.delaySeconds.toDouble(),
            alignment = if (sceneConfig.storeOverlayConfig.isCentered) Alignment.Center else Alignment.BottomCenter,
            onCtaClick = { viewModel.onStoreOverlayClick() },
            ctaConfig = sceneConfig.ctaConfig,
            promotedApp = promotedApp,
        )
    }
    // Drawn for every ready scene: a tap outside runs the close config's end-card action, and a
    // tap on the button reports a Close click.
    CloseButton(
        viewModel.progress(),
        config = closeConfig,
        onOutsideClick = { viewModel.onEndCardAction(closeConfig) },
        onClick = { viewModel.onCloseClick() },
        textRes = R.string.a,
    )
}

private fun AdViewModel.onStoreOverlayClick() {
    sendClick(element = AdnClickElement.StoreOverlay)
}

private fun AdViewModel.onEndCardAction(closeConfig: CloseConfig) {
    // Only GoToStore reports a click; every other end-card action just hides the end card.
    when (closeConfig.endCardAction) {
        EndCardAction.GoToStore -> sendClick(element = AdnClickElement.GoToStore)
        else -> setEndCardVisible(show = false)
    }
}

private fun AdViewModel.onCloseClick() {
    sendClick(element = AdnClickElement.Close)
}

private fun AdViewModel.onBubbleOverlayClick() {
    sendClick(element = AdnClickElement.BubbleOverlay)
}

private fun AdViewModel.onOverlayDismiss() {
    dismissOverlay()
}

private fun AdViewModel.onPrivacyClick() {
    sendPrivacyClick()
}

private fun AdViewModel.onCtaClick() {
    sendClick(element = AdnClickElement.Cta)
}
