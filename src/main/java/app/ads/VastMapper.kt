package app.ads

import ads.action.EndCardAction
import ads.creative.AdConfig
import ads.creative.AdCreativeConfig
import ads.creative.AdMeta
import ads.creative.AdScene
import ads.creative.AdSource
import ads.creative.AdSourceType
import ads.creative.ClickThroughTarget
import ads.creative.CloseConfig
import ads.creative.CreativeConfigFactory
import ads.creative.EventReporter
import ads.creative.JsBridge
import ads.creative.LoadResult
import ads.creative.ScreenTransition
import ads.creative.SceneRequest
import ads.creative.VastCreative
import ads.creative.VastExtension
import ads.creative.VastResource
import ads.creative.VastResponse
import ads.error.AdError
import ads.error.ErrorCode
import ads.model.AdFormat
import io.adn.sdk.publisher.AdnAdPlacement

/**
 * Turns a parsed VAST response and its bid data into a LoadResult with one scene per creative, in
 * creative order.
 */
internal object VastMapper {

    fun buildAdResponse(vast: VastResponse, bidResponse: JsBridge): LoadResult {
        val meta = bidResponse.meta
        val reporter = bidResponse.reporter
        val placement = bidResponse.placement

        // A missing extension gives an empty list. Every scene's click target shares the same
        // redirection list.
        val redirectionUrls = getRedirections(vast.extensions)
        val sceneCloseUrls = getSceneCloseUrls(vast.extensions)

        // With no creatives this is -1, so no scene is final and the scene list is empty.
        val lastIndex = vast.creatives.lastIndex
        // A creative without companion resources throws from selectCompanion, which aborts the
        // whole mapping. It does not skip that one scene.
        val scenes = vast.creatives.mapIndexed { idx, creative ->
            val isLastScene = idx == lastIndex

            when (creative) {
                is VastCreative.NonLinear -> {
                    createNonLinearAd(
                        sceneIndex = idx,
                        vastCreative = creative,
                        redirectionUrls = redirectionUrls,
                        placement = placement,
                        reporter = reporter,
                        meta = meta,
                        isFinalScene = isLastScene,
                    )
                }

                is VastCreative.Linear -> {
                    createLinearAd(
                        sceneIndex = idx,
                        vastCreative = creative,
                        redirectionUrls = redirectionUrls,
                        placement = placement,
                        reporter = reporter,
                        meta = meta,
                        isFinalScene = isLastScene,
                    )
                }
            }
        }

        // Impression trackers come from the VAST body, and scene-close trackers come from the
        // sceneClose extension.
        return LoadResult(
            placement = placement,
            scenes = scenes,
            impressionTrackers = vast.impressionTrackers,
            sceneCloseTrackers = sceneCloseUrls,
            assetsClickEvents = bidResponse.assetsClickEvents,
            sceneRequest = SceneRequest(
                adId = meta.adId,
                impressionGroup = meta.impressionGroup,
                groupToken = bidResponse.groupToken,
            ),
        )
    }

    private fun createNonLinearAd(
        sceneIndex: Int,
        vastCreative: VastCreative.NonLinear,
        redirectionUrls: List<String>,
        placement: AdnAdPlacement,
        reporter: EventReporter,
        meta: AdMeta,
        isFinalScene: Boolean,
    ): AdScene.NonLinearScene {
        // The config depends on sceneIndex, so each scene can get different overlays.
        val config = CreativeConfigFactory.create(meta, placement, sceneIndex)
        val clickConfig = buildFullscreenLink(vastCreative, redirectionUrls)
        val creativeConfig = buildCompanionCreative(config, isFinalScene)
        val trackers = AdSizeInfo.fromTrackingEvents(vastCreative.trackingEvents)

        // Non-linear scenes are never closable. Only linear end cards set isClosable.
        return AdScene.NonLinearScene(
            sceneIndex = sceneIndex,
            creativeId = vastCreative.id,
            kind = vastCreative.type,
            orientation = AdFormat.fromValue(vastCreative.format),
            isClosable = false,
            isFinalScene = isFinalScene,
            clickThroughTarget = clickConfig,
            reporter = reporter,
            creative = creativeConfig,
            events = trackers,
            viewabilityConstraints = vastCreative.metrics,
        )
    }

    private fun createLinearAd(
        sceneIndex: Int,
        vastCreative: VastCreative.Linear,
        redirectionUrls: List<String>,
        placement: AdnAdPlacement,
        reporter: EventReporter,
        meta: AdMeta,
        isFinalScene: Boolean,
    ): AdScene {
        val media = selectCompanion(vastCreative.resources)
        // This is an exact, case-sensitive match on ENDCARD_TYPE. It drives both dismissAction and
        // isClosable.
        val isEndCard = vastCreative.type == ENDCARD_TYPE
        val clickConfig = buildFullscreenLink(vastCreative, redirectionUrls)
        // Only end cards take the action from meta. Every other linear scene pushes the next
        // screen.
        val dismissAction = if (isEndCard) meta.endCardAction else ScreenTransition.Push
        val config = CreativeConfigFactory.create(meta, placement, sceneIndex)
        val creativeConfig = buildLinearCreative(config, dismissAction, isFinalScene)

        return when (media) {
            is VastResource.Static -> {
                // A static image gets the non-linear config rather than the linear one built
                // above.
                val companionConfig = buildNonLinearCreative(config, isFinalScene)

                AdScene.CompanionScene(
                    sceneIndex = sceneIndex,
                    creativeId = vastCreative.id,
                    imageUrl = media.url,
                    isFinalScene = isFinalScene,
                    clickThroughTarget = clickConfig,
                    reporter = reporter,
                    creative = companionConfig,
                )
            }

            is VastResource.Media -> {
                // Only DOWNLOAD is fetched up front. Every other type streams.
                val source = when (media.type) {
                    AdSourceType.DOWNLOAD -> AdSource.Download(media.url)
                    else -> AdSource.Stream(media.url, true)
                }

                AdScene.LinearScene(
                    sceneIndex = sceneIndex,
                    creativeId = vastCreative.id,
                    source = source,
                    isClosable = isEndCard,
                    isFinalScene = isFinalScene,
                    clickThroughTarget = clickConfig,
                    reporter = reporter,
                    creative = creativeConfig,
                )
            }

            is VastResource.Iframe -> {
                // Iframe content is loaded directly from its URL.
                AdScene.LinearScene(
                    sceneIndex = sceneIndex,
                    creativeId = vastCreative.id,
                    source = AdSource.Direct(media.url),
                    isClosable = isEndCard,
                    isFinalScene = isFinalScene,
                    clickThroughTarget = clickConfig,
                    reporter = reporter,
                    creative = creativeConfig,
                )
            }
        }
    }

    /**
     * When several extensions share the name, find keeps the first and ignores the rest.
     */
    private fun getRedirections(extensions: List<VastExtension>) = extensions
        .find { it.name == REDIRECTION_EXTENSION }
        ?.customEvents
        ?: emptyList()

    private fun getSceneCloseUrls(extensions: List<VastExtension>) = extensions
        .find { it.name == SCENE_CLOSE_EXTENSION }
        ?.customEvents
        ?: emptyList()

    private fun buildFullscreenLink(creative: VastCreative, urls: List<String>) =
        ClickThroughTarget.FullscreenLink(
            url = creative.url,
            clickTrackerUrls = creative.clickTrackers,
            redirectionTrackerUrls = urls,
        )

    // Picks the resource with the lowest priority value.
    private fun selectCompanion(resources: List<VastResource>): VastResource = resources
        .minByOrNull { it.priority }
        ?: throw AdError(ErrorCode.NoCompanionCreativesError)

    /**
     * This is used for non-linear scenes. Dismissal is always Push here, whatever meta says.
     */
    private fun buildCompanionCreative(
        config: AdCreativeConfig,
        isFinalScene: Boolean,
    ) = AdConfig.CompanionConfig(
        closeConfig = adjustClickAction(config.closeConfig, isFinalScene),
        privacyConfig = config.privacyConfig,
        storeOverlayConfig = config.storeOverlayConfig,
        ctaConfig = config.ctaConfig,
        bubbleOverlayConfig = config.bubbleOverlayConfig,
        redirectionStrategy = config.redirectionStrategy,
        dismissAction = ScreenTransition.Push,
        muteConfig = config.muteConfig,
        isAutoCloseEnabled = config.isAutoCloseEnabled,
        progressbarConfig = config.progressbarConfig,
    )

    /**
     * This is the only builder that takes dismissAction from the caller.
     */
    private fun buildLinearCreative(
        config: AdCreativeConfig,
        dismissAction: ScreenTransition,
        isFinalScene: Boolean,
    ) = AdConfig.LinearConfig(
        closeConfig = adjustClickAction(config.closeConfig, isFinalScene),
        privacyConfig = config.privacyConfig,
        storeOverlayConfig = config.storeOverlayConfig,
        ctaConfig = config.ctaConfig,
        bubbleOverlayConfig = config.bubbleOverlayConfig,
        redirectionStrategy = config.redirectionStrategy,
        dismissAction = dismissAction,
        loadingStrategy = config.loadingStrategy,
        isLoadingCardEnabled = config.isLoadingCardEnabled,
    )

    private fun buildNonLinearCreative(
        config: AdCreativeConfig,
        isFinalScene: Boolean,
    ) = AdConfig.NonLinearConfig(
        closeConfig = adjustClickAction(config.closeConfig, isFinalScene),
        privacyConfig = config.privacyConfig,
        storeOverlayConfig = config.storeOverlayConfig,
        ctaConfig = config.ctaConfig,
        bubbleOverlayConfig = config.bubbleOverlayConfig,
        dismissAction = ScreenTransition.Push,
        redirectionStrategy = config.redirectionStrategy,
    )

    // On the final scene a go-to-store close action becomes a simple cross.
    private fun adjustClickAction(config: CloseConfig, isFinalScene: Boolean) = when {
        // Non-final scenes and every other action pass through unchanged. copy keeps the remaining
        // close fields.
        isFinalScene && config.endCardAction == EndCardAction.GoToStore -> {
            config.copy(endCardAction = EndCardAction.SimpleCross)
        }

        else -> config
    }

    /**
     * This must match the creative type string exactly.
     */
    private const val ENDCARD_TYPE = "end-card"
    private const val REDIRECTION_EXTENSION = "redirection"
    private const val SCENE_CLOSE_EXTENSION = "sceneClose"
}
