/*
 * Bundles the close, mute, privacy, call-to-action, overlay, progress-bar, redirection and loading
 * settings of one creative, plus an index, into one data-class value.
 */
package ads.creative

data class AdCreativeConfig(
    val index: Int,
    val autoCloseEnabled: Boolean,
    val closeConfig: CloseConfig,
    val muteConfig: AdMuteConfig,
    val privacyConfig: PrivacyConfig,
    val ctaConfig: AdCtaConfig,
    val bubbleOverlayConfig: AdStyle,
    val progressbarConfig: ProgressbarConfig,
    val storeOverlayConfig: StoreOverlayConfig,
    val redirectionStrategy: AdLayoutConfig,
    val loadingStrategy: LoadingStrategy,
    val loadingCardEnabled: Boolean
)
