/*
 * Converts a resolved VAST ad plus its bid response into a LoadResult with one scene per creative,
 * in creative order. buildAdResponse first pulls the redirection and scene-close URL lists from
 * named extensions. It then dispatches each creative: linear creatives become video scenes, and
 * companion creatives become banner or standard scenes depending on the chosen companion resource.
 * Every scene gets a fullscreen click target with the same redirection list, and a config from
 * CreativeConfigFactory for its index. That config is adjusted so a go-to-store close action on
 * the last scene becomes a cross. A companion creative with no resources throws AdError, which
 * escapes buildAdResponse with no partial result.
 */
package app.ads

import ads.action.EndCardAction
import ads.creative.AdConfig
import ads.creative.AdCreativeConfig
import ads.creative.AdMeta
import ads.creative.AdScene
import ads.creative.AdSourceType
import ads.creative.ClickThroughTarget
import ads.creative.CloseConfig
import ads.creative.CreativeConfigFactory
import ads.creative.JsBridge
import ads.creative.LoadResult
import ads.creative.ScreenTransition
import ads.creative.SceneRequest
import ads.creative.VastCreative
import ads.creative.VastExtension
import ads.creative.VastResource
import errors.AdError
import errors.ErrorCode
import io.adn.sdk.publisher.AdnAdPlacement
import ads.creative.AdData
import ads.creative.AdRequest
import ads.creative.VastAdData

/** The body of the repository's VAST mapping: this resolved ad with its bid's response. */
internal fun VastAdData.mapToAdResponse(data: AdData): LoadResult = VastMapper.buildAdResponse(this, data.bidResponse())

internal object VastMapper {

    fun buildAdResponse(vast: VastAdData, bidResponse: JsBridge): LoadResult {
        val meta = bidResponse.meta
        val placement = bidResponse.placement

        // Missing extensions give empty lists rather than null, so the scene builders pass them on
        // unchecked.
        val redirectionUrls = getRedirections(vast.extensions)
        val sceneCloseUrls = getSceneCloseUrls(vast.extensions)

        // Only the creative at lastIndex is final. With three creatives, index 2 is final and 0
        // and 1 are not, while an empty list gives lastIndex -1 and no scenes.
        val lastIndex = vast.creatives.lastIndex
        val scenes = vast.creatives.mapIndexed { idx, creative ->
            val isLastScene = idx == lastIndex

            when (creative) {
                is VastCreative.LinearCreative -> {
                    createVideoScene(
                        sceneIndex = idx,
                        vastCreative = creative,
                        redirectionUrls = redirectionUrls,
                        placement = placement,
                        meta = meta,
                        isFinalScene = isLastScene,
                    )
                }

                is VastCreative.CompanionCreative -> {
                    createCompanionScene(
                        sceneIndex = idx,
                        vastCreative = creative,
                        redirectionUrls = redirectionUrls,
                        placement = placement,
                        meta = meta,
                        isFinalScene = isLastScene,
                    )
                }
            }
        }

        // Impression trackers come from the VAST data. Asset click events, the group token, the ad
        // id and the impression group come from the bid response and its meta.
        return LoadResult(
            placement = placement,
            scenes = scenes,
            impressionTrackers = vast.impressionTrackings,
            sceneCloseTrackers = sceneCloseUrls,
            assetsClickEvents = bidResponse.assetsClickEvents,
            sceneRequest = SceneRequest(
                adId = meta.adId,
                impressionGroup = meta.impressionGroup,
                groupToken = bidResponse.groupToken,
            ),
        )
    }

    private fun createVideoScene(
        sceneIndex: Int,
        vastCreative: VastCreative.LinearCreative,
        redirectionUrls: List<String>,
        placement: AdnAdPlacement,
        meta: AdMeta,
        isFinalScene: Boolean,
    ): AdScene.Video {
        // The scene's own index goes to the factory, so config and scene stay paired by position.
        val config = CreativeConfigFactory.create(meta, placement, sceneIndex)
        val clickConfig = buildFullscreenLink(vastCreative, redirectionUrls)
        // Only the final-scene flag reaches this builder; its dismiss action is fixed inside it.
        val creativeConfig = buildCompanionCreative(config, isFinalScene)
        val trackers = vastCreative.trackingEvents

        // Video scenes are never closable. Only companion end cards set isClosable.
        return AdScene.Video(
            sceneIndex = sceneIndex,
            creativeId = vastCreative.id,
            url = vastCreative.mediaUrl,
            isClosable = false,
            isFinalScene = isFinalScene,
            clickThroughTarget = clickConfig,
            creative = creativeConfig,
            events = trackers,
        )
    }

    private fun createCompanionScene(
        sceneIndex: Int,
        vastCreative: VastCreative.CompanionCreative,
        redirectionUrls: List<String>,
        placement: AdnAdPlacement,
        meta: AdMeta,
        isFinalScene: Boolean,
    ): AdScene {
        // The lowest priority wins, and on a tie minByOrNull keeps the earliest resource in list
        // order. An empty list throws before any scene object is built.
        val media = selectCompanion(vastCreative.mediaTypes)
        // Exact, case-sensitive match, so a type of "End-Card" is not an end card: its scene is
        // not closable and pushes the next screen.
        val isEndCard = vastCreative.type == ENDCARD_TYPE
        val clickConfig = buildFullscreenLink(vastCreative, redirectionUrls)
        // Only end cards take the action from meta. Every other companion scene pushes the next
        // screen.
        val dismissAction = if (isEndCard) meta.endCardAction else ScreenTransition.Push
        val config = CreativeConfigFactory.create(meta, placement, sceneIndex)
        // Built before branching on the resource. The Standard branches use it, while the Banner
        // branch builds its own NonLinearConfig.
        val creativeConfig = buildLinearCreative(config, dismissAction, isFinalScene)

        return when (media) {
            is VastResource.Static -> {
                // Static images get a NonLinearConfig whose dismissal is always Push, so an
                // end-card banner ignores meta's endCardAction, and AdScene.Banner takes no
                // closable flag.
                val companionConfig = buildNonLinearCreative(config, isFinalScene)

                AdScene.Banner(
                    sceneIndex = sceneIndex,
                    creativeId = vastCreative.id,
                    imageUrl = media.url,
                    isFinalScene = isFinalScene,
                    clickThroughTarget = clickConfig,
                    creative = companionConfig,
                )
            }

            is VastResource.Media -> {
                // DOWNLOAD resources load as markup; every other source type loads as a script
                // with the flag set to true.
                val source = when (media.type) {
                    AdSourceType.DOWNLOAD -> AdRequest.Markup(media.url)
                    else -> AdRequest.Script(media.url, true)
                }

                AdScene.Standard(
                    sceneIndex = sceneIndex,
                    creativeId = vastCreative.id,
                    source = source,
                    isClosable = isEndCard,
                    isFinalScene = isFinalScene,
                    clickThroughTarget = clickConfig,
                    creative = creativeConfig,
                )
            }

            is VastResource.Iframe -> {
                // Iframe resources are loaded by URL as a link, with the same closable and
                // final-scene rules as media resources.
                AdScene.Standard(
                    sceneIndex = sceneIndex,
                    creativeId = vastCreative.id,
                    source = AdRequest.Link(media.url),
                    isClosable = isEndCard,
                    isFinalScene = isFinalScene,
                    clickThroughTarget = clickConfig,
                    creative = creativeConfig,
                )
            }
        }
    }

    // Takes the first extension named exactly "redirection"; later duplicates are ignored.
    private fun getRedirections(extensions: List<VastExtension>) = extensions
        .find { it.name == REDIRECTION_EXTENSION }
        ?.customEvents
        ?: emptyList()

    // Same lookup for "sceneClose"; these URLs go to the LoadResult as a whole, not to any single
    // scene.
    private fun getSceneCloseUrls(extensions: List<VastExtension>) = extensions
        .find { it.name == SCENE_CLOSE_EXTENSION }
        ?.customEvents
        ?: emptyList()

    // Accepts both creative kinds through the VastCreative supertype. Every scene gets the same
    // document-wide redirection list next to its own click-through URL and click trackers.
    private fun buildFullscreenLink(creative: VastCreative, urls: List<String>) =
        ClickThroughTarget.Fullscreen(
            url = creative.clickThroughUrl,
            clickTrackers = creative.clickTrackings,
            redirectionTrackers = urls,
        )

    // Picks the resource with the lowest priority value.
    private fun selectCompanion(resources: List<VastResource>): VastResource = resources
        .minByOrNull { it.priority }
        ?: throw AdError(ErrorCode.NoCompanionCreativesError)

    /**
     * This is used for video scenes. Dismissal is always Push here, whatever meta says.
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
        isAutoCloseEnabled = config.autoCloseEnabled,
        progressbarConfig = config.progressbarConfig,
    )

    // Used for companion scenes. It passes the caller's dismiss action through and carries loading
    // settings instead of the mute, auto-close and progress bar settings.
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
        isLoadingCardEnabled = config.loadingCardEnabled,
    )

    // Banner config with no loading, mute or progress settings and dismissal fixed to Push.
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
        // With three scenes, a GoToStore close config on scene 2 becomes SimpleCross, while the
        // same config on scenes 0 and 1 is returned unchanged.
        isFinalScene && config.endCardAction == EndCardAction.GoToStore -> {
            // copy changes only endCardAction and keeps every other close setting.
            config.copy(endCardAction = EndCardAction.SimpleCross)
        }

        else -> config
    }

    private const val ENDCARD_TYPE = "end-card"
    // Extension names are matched exactly against VastExtension.name.
    private const val REDIRECTION_EXTENSION = "redirection"
    private const val SCENE_CLOSE_EXTENSION = "sceneClose"
}
