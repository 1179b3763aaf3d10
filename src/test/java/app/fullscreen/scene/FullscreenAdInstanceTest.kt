/*
 * Builds a FullscreenAdInstance by hand around one banner scene whose loader always fails, to
 * check what show does when a scene cannot load. The tracker records URLs with their {key} macros
 * replaced, so the test sees the final close URL. Events are collected on MainScope, and the main
 * looper is idled after show, so the results are ready to read when the assertions run.
 */
package app.fullscreen.scene

import adn.cache.AdPlaybackMetrics
import adn.cache.TrackingDelegate
import ads.creative.AdClickEvent
import ads.creative.AdConfig
import ads.creative.AdCtaConfig
import ads.creative.AdEvent
import ads.creative.AdLayoutConfig
import ads.creative.AdScene
import ads.creative.AdStyle
import ads.creative.Asset
import ads.creative.AssetLoadResult
import ads.creative.ClickThroughTarget
import ads.creative.CloseConfig
import ads.creative.LoadResult
import ads.creative.PrivacyConfig
import ads.creative.SceneRequest
import ads.creative.ScreenTransition
import ads.creative.StoreOverlayConfig
import android.app.Activity
import android.os.Looper
import app.assets.PrepareAssetsUseCase
import app.reporting.NoOpReporter
import app.tracking.mapping.toSceneWithMuting
import core.AdLoader
import core.ImpressionTracker
import io.adn.sdk.publisher.AdnAdPlacement
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import lifecycle.ActivityCallbacks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullscreenAdInstanceTest {
    private val sent = mutableListOf<String>()
    private val tracker = object : ImpressionTracker {
        override fun sendImpressions(impressionTrackers: List<String>) = sent.addAll(impressionTrackers)
        override fun sendUrls(urls: List<String>, macros: Map<String, String>) {
            // Each macro is substituted into the URL in turn. For example, close?type={close_type}
            // with close_type=skip gives close?type=skip.
            urls.forEach { url -> sent += macros.entries.fold(url) { u, (k, v) -> u.replace("{$k}", v) } }
        }
        override fun openLink(link: ClickThroughTarget, event: AdClickEvent?) = Unit
    }
    /**
     * Every load fails or returns null, so the scene can never get its image.
     */
    private val failingLoader = object : AdLoader {
        override fun getAsset(assetUrl: String): Asset? = null
        override suspend fun loadAd(activity: Activity, scene: AdScene) = Result.failure<AssetLoadResult>(IllegalStateException("no image"))
        override suspend fun loadImage(url: String) = Result.failure<Asset>(IllegalStateException())
        override fun evict(uuid: String) = Unit
    }

    @Test
    fun sceneThatFailsToLoadIsSkippedAndClosesTheAdWithoutImpression() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = AdConfig.NonLinearConfig(
            CloseConfig(), PrivacyConfig(), StoreOverlayConfig(), AdCtaConfig(), AdStyle(), ScreenTransition.Push, AdLayoutConfig.EnableAll,
        )
        val banner = AdScene.Banner(0, "creative-1", "http://ads/image.png", true, ClickThroughTarget.Fullscreen(null, emptyList(), emptyList()), config)
        val ad = LoadResult(AdnAdPlacement.REWARDED, listOf(banner), listOf("http://t/impression"),
            listOf("http://t/close?type={close_type}"), emptyList(), SceneRequest("ad-1", null, null))
        val state = MutableStateFlow(toSceneWithMuting(banner))
        // The delegate and the VideoScene share the same state flow.
        val delegate = FullscreenSceneDelegate(banner, PrepareAssetsUseCase(failingLoader), NoOpReporter(), state, AdPlaybackMetrics(banner.id, "image", 5))
        val instance = FullscreenAdInstance(ad, listOf(VideoScene(delegate, state)), ActivityCallbacks(activity), NoOpReporter(), TrackingDelegate(tracker))
        val events = mutableListOf<AdEvent>()
        // Collection starts before show so no event is missed; it runs when the main looper idles.
        MainScope().launch { instance.events().collect { events += it } }

        instance.show(activity)
        shadowOf(Looper.getMainLooper()).idle()

        // The failed scene is skipped, and the ad closes with skipped set.
        assertEquals(listOf(AdEvent.Closed(skipped = true)), events)
        // Only the close tracker is sent, with close_type set to skip. The impression URL never
        // appears.
        assertEquals(listOf("http://t/close?type=skip"), sent)
    }
}
