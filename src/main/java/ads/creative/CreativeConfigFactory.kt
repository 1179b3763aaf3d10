package ads.creative

import ads.action.EndCardAction
import io.adn.sdk.publisher.AdnAdPlacement

object CreativeConfigFactory {
    /**
     * The controls of one scene: the close countdown, the CTA and the loading strategy come from
     * the bid's metadata; a rewarded ad counts down with a progress bar.
     */
    fun create(meta: AdMeta, placement: AdnAdPlacement, sceneIndex: Int): AdCreativeConfig {
        val rewarded = placement == AdnAdPlacement.REWARDED
        return AdCreativeConfig(
            index = sceneIndex,
            autoCloseEnabled = false,
            closeConfig = CloseConfig(
                timeoutSeconds = meta.closeTimeoutSeconds,
                endCardAction = if (rewarded) EndCardAction.ProgressbarWithClose else EndCardAction.CountdownWithClose,
            ),
            muteConfig = AdMuteConfig(),
            privacyConfig = PrivacyConfig(),
            ctaConfig = meta.ctaText?.let { AdCtaConfig(enabled = true, text = it) } ?: AdCtaConfig(),
            bubbleOverlayConfig = AdStyle(),
            progressbarConfig = ProgressbarConfig(enabled = rewarded),
            storeOverlayConfig = StoreOverlayConfig(),
            redirectionStrategy = AdLayoutConfig.EnableAll,
            loadingStrategy = meta.loadingStrategy,
            loadingCardEnabled = false,
        )
    }
}
