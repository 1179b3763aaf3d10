/*
 * Turns a loaded ad into the objects that display it. createBrowser maps each scene of a
 * LoadResult to a view model and wraps the list in a FullscreenAdInstance. createBrowserLauncher
 * builds a NativeAdViewModel whose renderer is picked by the type of the ad's main asset. Each
 * scene kind seeds its own MutableStateFlow from a different mapping: skip for video, muting for
 * banner, plain for standard. That one flow goes both to the FullscreenSceneDelegate from
 * createItemBase and to the outer scene object, so both observe and update the same state. Within
 * one createBrowser call, all scenes share a single LoadEvent and diagnostic reporter.
 */
package belrarex

import android.app.Activity
import ad.nativeview.AssetRenderer
import measurement.VideoMeasurementController
import display.ScaleInfo
import app.fullscreen.scene.FullscreenAdInstance
import app.fullscreen.scene.FullscreenHtmlViewModel
import app.fullscreen.scene.FullscreenSceneDelegate
import app.fullscreen.scene.VideoScene
import app.fullscreen.scene.VideoSceneDelegate
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import lifecycle.ActivityCallbacks
import ads.creative.Ad
import ads.creative.AdAssetUtils
import ads.creative.AdScene
import ads.creative.LoadResult
import ads.creative.AdAssetContainer
import ad.nativeview.NativeAdViewModel
import navigation.ExternalLinkNavigator
import ad.nativeview.NativeVideoAdViewModel
import ad.nativeview.VideoAssetRenderer
import app.reporting.DiagnosticReporter
import belrarex.AppComponent
import adn.cache.AdPlaybackMetrics
import webview.HtmlWebViewHost
import webview.VideoPlayerHost
import app.assets.PrepareAssetsUseCase as LoadEvent
import app.fullscreen.scene.AdViewModel
import app.fullscreen.state.AdSceneState
import app.tracking.mapping.toPlainScene
import app.tracking.mapping.toSceneWithMuting
import app.tracking.mapping.toSceneWithSkip
import di.AppComponentHolder
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Builds fullscreen ad instances with their scene items, and native ad view models.
 */
internal class AdSessionFactory : BrowserLauncherFactory {

    override fun createBrowser(
        activity: Activity,
        ad: LoadResult,
        diagnosticReporter: DiagnosticReporter
    ): FullscreenAdInstance {
        val component = AppComponentHolder.get()
        // One LoadEvent is built per fullscreen instance and passed to every scene, so all scenes
        // prepare assets through the same component adLoader.
        val loadEvent = LoadEvent(component.adLoader)
        val viewHolderFactory = component.createTrackerSink(diagnosticReporter)
        // map keeps the order of ad.scenes, so the instance shows scenes in load order. An ad with
        // no scenes yields an empty list.
        val list = convertAdItems(ad.scenes, loadEvent, diagnosticReporter)
        return FullscreenAdInstance(
            ad,
            list,
            ActivityCallbacks(activity),
            diagnosticReporter,
            viewHolderFactory
        )
    }

    /**
     * A new native ad tracker, over the component's impression tracker, is built for every view model.
     */
    override fun createBrowserLauncher(
        activity: Activity,
        ad: Ad,
        launcher: AdnInAppBrowserLauncher?,
        diagnosticReporter: DiagnosticReporter
    ): NativeAdViewModel {
        val nativeAdTracker = di.AppComponentHolder.get().createNativeAdTracker(diagnosticReporter)
        // The renderer is null when the ad has no main asset. The ad's trackers go to the
        // measurement controller as its list.
        return NativeAdViewModel(
            activity,
            ad,
            createRenderer(
                ad.mainAsset,
                ad.trackers,
                diagnosticReporter
            ),
            nativeAdTracker,
            ExternalLinkNavigator(activity),
            launcher,
            diagnosticReporter
        )
    }

    /**
     * The when has no else branch, so every AdScene kind must be matched here. Adding a kind
     * without adding a branch stops compilation.
     */
    private fun convertAdItems(
        items: List<AdScene>,
        loadEvent: LoadEvent,
        diagnosticReporter: DiagnosticReporter
    ): List<AdViewModel> =
        items.map { scene ->
            when (scene) {
                is AdScene.Video -> createVideoItem(scene, loadEvent, diagnosticReporter)
                is AdScene.Banner -> toBannerItem(scene, loadEvent, diagnosticReporter)
                is AdScene.Standard -> toStandardItem(scene, loadEvent, diagnosticReporter)
            }
        }

    /**
     * A banner is shown through a VideoScene, with its initial state built by toSceneWithMuting
     * rather than the skip mapping used for video.
     */
    private fun toBannerItem(
        banner: AdScene.Banner,
        loadEvent: LoadEvent,
        diagnosticReporter: DiagnosticReporter
    ): VideoScene {
        // The same flow instance goes to the delegate and to the VideoScene, so a state change
        // made through either is seen by the other.
        val sceneState = MutableStateFlow(toSceneWithMuting(banner))
        val delegate = createItemBase(banner, loadEvent, diagnosticReporter, sceneState)
        return VideoScene(delegate, sceneState)
    }

    private fun toStandardItem(
        standard: AdScene.Standard,
        loadEvent: LoadEvent,
        diagnosticReporter: DiagnosticReporter
    ): FullscreenHtmlViewModel {
        // Here the flow is built by toPlainScene and shared in the same way, and the view model
        // also receives the standard scene and the LoadEvent directly.
        val sceneState = MutableStateFlow(toPlainScene(standard))
        val delegate = createItemBase(standard, loadEvent, diagnosticReporter, sceneState)
        return FullscreenHtmlViewModel(standard, loadEvent, delegate, sceneState)
    }

    private fun createItemBase(
        scene: AdScene,
        loadEvent: LoadEvent,
        diagnosticReporter: DiagnosticReporter,
        sceneState: MutableStateFlow<AdSceneState>
    ): FullscreenSceneDelegate {
        // Metrics are built per scene from its id, the creative type derived from the scene, and
        // the close timeout in seconds from its config.
        val metrics = AdPlaybackMetrics(
            scene.id,
            AdAssetUtils.creativeType(scene),
            scene.config.closeConfig.timeoutSeconds
        )
        return FullscreenSceneDelegate(
            scene,
            loadEvent,
            diagnosticReporter,
            sceneState,
            metrics
        )
    }

    private fun createVideoItem(
        video: AdScene.Video,
        loadEvent: LoadEvent,
        diagnosticReporter: DiagnosticReporter
    ): VideoSceneDelegate {
        val component = AppComponentHolder.get()
        val sceneState = MutableStateFlow(toSceneWithSkip(video))
        val delegate = createItemBase(video, loadEvent, diagnosticReporter, sceneState)
        // Each video scene gets its own tracker, built from that scene's url and tracking data,
        // while the media factory comes from the component and is shared.
        val tracker = component.createVideoTracker(video.url, video.tracking, diagnosticReporter)
        return VideoSceneDelegate(video, component.mediaFactory, tracker, delegate, sceneState)
    }

    private fun createRenderer(
        asset: AdAssetContainer.AdAsset?,
        list: List<String>,
        diagnosticReporter: DiagnosticReporter
    ): AssetRenderer? {
        // This is a when over the asset's type. Video becomes a VideoAssetRenderer, Image becomes
        // a NativeVideoAdViewModel, and a missing asset gives no renderer.
        return when (asset) {
            is AdAssetContainer.AdAsset.Video ->
                createRemoteRenderer(asset, list, diagnosticReporter)
            is AdAssetContainer.AdAsset.Image ->
                createInlineRenderer(asset, list, diagnosticReporter)
            null -> null
        }
    }

    /**
     * An image is measured as an HTML display creative rather than through a video player host.
     */
    private fun createInlineRenderer(
        asset: AdAssetContainer.AdAsset.Image,
        list: List<String>,
        diagnosticReporter: DiagnosticReporter
    ): NativeVideoAdViewModel {
        val component = di.AppComponentHolder.get()
        // No media factory or video tracker is used on this path; the image is measured through an
        // HtmlWebViewHost set to the component's OMID version.
        return NativeVideoAdViewModel(
            asset,
            media.AdMeasurementController(
                HtmlWebViewHost(component.omidVersion),
                list,
                diagnosticReporter
            ),
            diagnosticReporter
        )
    }

    private fun createRemoteRenderer(
        asset: AdAssetContainer.AdAsset.Video,
        list: List<String>,
        diagnosticReporter: DiagnosticReporter
    ): VideoAssetRenderer {
        val component = di.AppComponentHolder.get()
        // Every call creates a new video tracker for this asset's url and tracking, plus a
        // VideoPlayerHost set to the component's OMID version.
        return VideoAssetRenderer(
            asset,
            component.mediaFactory,
            component.createVideoTracker(asset.url, asset.tracking, diagnosticReporter),
            VideoMeasurementController(
                VideoPlayerHost(component.omidVersion, ScaleInfo(false, 0.0f)),
                list,
                diagnosticReporter
            ),
            diagnosticReporter
        )
    }
}
