package ads.creative

import io.adn.sdk.publisher.AdnAdPlacement

/** The won bid's response beside its ad markup: the placement, the ad's metadata and its trackers. */
data class JsBridge(
    val placement: AdnAdPlacement = AdnAdPlacement.INTERSTITIAL,
    val meta: AdMeta = AdMeta(),
    val assetsClickEvents: List<String> = emptyList(),
    val groupToken: String? = null,
)

/**
 * The ad's metadata from the bid: ids for reporting and the options of its scenes (close
 * countdown, CTA text, end card dismissal, whether HTML is preloaded).
 */
data class AdMeta(
    val adId: String? = null,
    val impressionGroup: String? = null,
    val endCardAction: ScreenTransition = ScreenTransition.Push,
    val closeTimeoutSeconds: Int = 5,
    val ctaText: String? = null,
    val loadingStrategy: LoadingStrategy = LoadingStrategy.DownloadOnly,
)
