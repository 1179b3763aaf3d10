/*
 * Builds the UI state for fullscreen ad scenes, plus click events, from creative data.
 * createConfig uses resolveOrientation to turn a scene request into orientation, timeout and
 * placement id. toPlainScene, toSceneWithMuting and toSceneWithSkip each wrap one scene kind in
 * its matching content variant, then pass it to one shared builder. That builder adds the ids, the
 * promoted-app holder and the sound resources. createClickEvent stamps a click with its
 * coordinates and the time since the show timestamp. There is no shared state; the only outside
 * input is the system clock.
 */
package app.tracking.mapping

import ads.creative.AdClickEvent
import ads.creative.AdLayoutConfig
import ads.creative.AdScene
import ads.creative.ClickCoordinate
import ads.creative.Orientation
import ads.creative.PromotedApp
import ads.creative.SceneRequest
import android.app.Activity
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import app.fullscreen.state.AdConfigHolder
import app.fullscreen.state.AdSceneState
import app.fullscreen.state.AdScreenContent
import app.fullscreen.state.SceneConfig
import app.click.ClickPosition
import io.adn.sdk.R
import io.adn.sdk.publisher.AdnClickElement

/**
 * Picks one of two drawable resources from the scene's muted flag, and createSceneState stores the
 * result as the sound icon.
 */
private fun drawableFor(isMuted: Boolean): Int =
    if (isMuted) {
        R.drawable.b
    } else {
        R.drawable.d
    }

/**
 * Every redirection strategy except DisableAll counts as interactive, so only DisableAll turns
 * isVideoInteractive off for image and video content.
 */
private fun isInteractive(mode: AdLayoutConfig): Boolean = mode != AdLayoutConfig.DisableAll

internal fun createConfig(
    activity: Activity,
    config: SceneRequest,
): SceneConfig =
    SceneConfig(
        orientation = resolveOrientation(activity, config.orientation),
        sceneTimeout = config.sceneTimeout,
        placementId = config.adId,
    )

/**
 * Resolves the screen orientation to request for the activity.
 * @param activity The screen where the ad will be shown
 * @param orientation The configured orientation, or null to keep the activity's requested one
 */
internal fun resolveOrientation(
    activity: Activity,
    orientation: Orientation?,
): Int =
    when (orientation) {
        null -> activity.requestedOrientation
        Orientation.Landscape -> SCREEN_ORIENTATION_LANDSCAPE
        Orientation.Portrait -> SCREEN_ORIENTATION_PORTRAIT
    }

/**
 * The click coordinate is null when no position is given. timeSinceShow is the clock now minus
 * timeShow: shown at 10000 ms and clicked at 13500 ms gives 3500. It stays null when timeShow is
 * null. By default the click is marked as not automatic and as external.
 */
internal fun createClickEvent(
    assetId: String?,
    assetType: String?,
    element: AdnClickElement,
    clickPosition: ClickPosition?,
    automaticRedirection: Boolean = false,
    externalRedirection: Boolean = true,
    timeShow: Long?,
): AdClickEvent =
    AdClickEvent(
        assetId = assetId,
        assetType = assetType,
        automaticRedirection = automaticRedirection,
        externalRedirection = externalRedirection,
        element = element,
        clickCoordinate =
            clickPosition?.let {
                ClickCoordinate(
                    x = clickPosition.x(),
                    y = clickPosition.y(),
                )
            },
        timeSinceShow = timeShow?.let { System.currentTimeMillis() - it },
    )

internal fun toPlainScene(scene: AdScene.Standard): AdSceneState =
    createSceneState(
        scene = scene,
        content =
            AdScreenContent.Plain(
                config = scene.config,
            ),
    )

/**
 * Banner scenes get Image content, and whether that content is interactive comes from the
 * redirection strategy.
 */
internal fun toSceneWithMuting(scene: AdScene.Banner): AdSceneState =
    createSceneState(
        scene = scene,
        content =
            AdScreenContent.Image(
                config = scene.config,
                isVideoInteractive = isInteractive(scene.config.redirectionStrategy),
            ),
    )

/**
 * Video scenes keep their skip offset; like image scenes, they read the redirection strategy.
 */
internal fun toSceneWithSkip(scene: AdScene.Video): AdSceneState =
    createSceneState(
        scene = scene,
        content =
            AdScreenContent.Video(
                config = scene.config,
                isVideoInteractive = isInteractive(scene.config.redirectionStrategy),
                skipOffset = scene.skipOffset,
            ),
    )

/**
 * All three scene converters use this builder. It copies the uuid and id, converts the promoted
 * app only when one is present, and picks the sound icon from the muted flag.
 */
private fun createSceneState(
    scene: AdScene,
    content: AdScreenContent,
): AdSceneState =
    AdSceneState(
        uuid = scene.uuid,
        promotedAppInfo = scene.promotedApp?.let { toPromotedAppInfo(it) },
        placementId = scene.id,
        icSound = drawableFor(scene.muted),
        soundDescription = R.string.a,
        content = content,
    )

internal fun toPromotedAppInfo(promotedApp: PromotedApp): AdConfigHolder =
    AdConfigHolder(
        null,
        starCount = promotedApp.costPerClick(),
        rating = promotedApp.rating(),
        reviewsCount = promotedApp.costPerImpression(),
    )
