/*
 * Groups the controls every fullscreen scene shares (close, privacy, store overlay, CTA, bubble
 * overlay, redirection and dismissal) with one data class per scene kind. Code that needs only the
 * shared controls reads them through AdConfig. Scene code gets the narrowed subtype from each
 * AdScene's config.
 */
package ads.creative

/**
 * The per-scene creative config. Video scenes take [CompanionConfig], HTML scenes [LinearConfig]
 * and image scenes [NonLinearConfig].
 */
sealed class AdConfig {
    abstract val closeConfig: CloseConfig
    abstract val privacyConfig: PrivacyConfig
    abstract val storeOverlayConfig: StoreOverlayConfig
    abstract val ctaConfig: AdCtaConfig
    abstract val bubbleOverlayConfig: AdStyle
    abstract val redirectionStrategy: AdLayoutConfig
    abstract val dismissAction: ScreenTransition

    /**
     * Video scenes add the mute, auto close and progress bar options.
     */
    data class CompanionConfig(
        override val closeConfig: CloseConfig,
        override val privacyConfig: PrivacyConfig,
        override val storeOverlayConfig: StoreOverlayConfig,
        override val ctaConfig: AdCtaConfig,
        override val bubbleOverlayConfig: AdStyle,
        override val redirectionStrategy: AdLayoutConfig,
        override val dismissAction: ScreenTransition,
        val muteConfig: AdMuteConfig,
        val isAutoCloseEnabled: Boolean,
        val progressbarConfig: ProgressbarConfig,
    ) : AdConfig()

    /**
     * HTML scenes add how their content is fetched (download only, or download and preload) and
     * whether a loading card shows.
     */
    data class LinearConfig(
        override val closeConfig: CloseConfig,
        override val privacyConfig: PrivacyConfig,
        override val storeOverlayConfig: StoreOverlayConfig,
        override val ctaConfig: AdCtaConfig,
        override val bubbleOverlayConfig: AdStyle,
        override val redirectionStrategy: AdLayoutConfig,
        override val dismissAction: ScreenTransition,
        val loadingStrategy: LoadingStrategy,
        val isLoadingCardEnabled: Boolean,
    ) : AdConfig()

    /**
     * Declares dismissAction before redirectionStrategy, unlike its two siblings, so calls passing
     * arguments by position must follow this order.
     */
    data class NonLinearConfig(
        override val closeConfig: CloseConfig,
        override val privacyConfig: PrivacyConfig,
        override val storeOverlayConfig: StoreOverlayConfig,
        override val ctaConfig: AdCtaConfig,
        override val bubbleOverlayConfig: AdStyle,
        override val dismissAction: ScreenTransition,
        override val redirectionStrategy: AdLayoutConfig,
    ) : AdConfig()
}
