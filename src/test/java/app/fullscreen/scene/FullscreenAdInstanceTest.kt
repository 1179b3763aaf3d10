package app.fullscreen.scene

import adn.cache.AdPlaybackMetrics
import adn.cache.TrackingDelegate
import ads.action.EndCardAction
import ads.creative.AdClickEvent
import ads.creative.AdConfig
import ads.creative.AdCtaConfig
import ads.creative.AdEvent
import ads.creative.AdLayoutConfig
import ads.creative.AdScene
import ads.creative.AdStyle
import ads.creative.Asset
import ads.creative.AssetLoadResult
import ads.creative.AssetType
import ads.creative.ClickThroughTarget
import ads.creative.CloseConfig
import ads.creative.LoadResult
import ads.creative.PrivacyConfig
import ads.creative.ScreenTransition
import ads.creative.SceneRequest
import ads.creative.StoreOverlayConfig
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import app.assets.PrepareAssetsUseCase
import app.reporting.NoOpReporter
import app.tracking.mapping.toSceneWithMuting
import core.AdLoader
import core.ImpressionTracker
import io.adn.sdk.publisher.AdnAdPlacement
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope
import lifecycle.ActivityCallbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
            urls.forEach { url -> sent += macros.entries.fold(url) { u, (k, v) -> u.replace("{$k}", v) } }
        }
        override fun openLink(link: ClickThroughTarget, event: AdClickEvent?) {
            sent += link.getClickTrackers()
        }
    }
    private var loaded: Result<AssetLoadResult> = Result.success(AssetLoadResult.Image(Asset("http://ads/image.png", AssetType.Image)))
    private val loader = object : AdLoader {
        override fun getAsset(assetUrl: String): Asset? = null
        override suspend fun loadAd(activity: Activity, scene: AdScene) = loaded
        override suspend fun loadImage(url: String) = Result.failure<Asset>(IllegalStateException())
        override fun evict(uuid: String) = Unit
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<AdEvent>()

    private fun instance(): FullscreenAdInstance {
        val config = AdConfig.NonLinearConfig(
            CloseConfig(timeoutSeconds = 5, endCardAction = EndCardAction.CountdownWithClose), PrivacyConfig(isEnabled = false),
            StoreOverlayConfig(), AdCtaConfig(enabled = true), AdStyle(), ScreenTransition.Push, AdLayoutConfig.EnableAll,
        )
        val banner = AdScene.Banner(0, "creative-1", "http://ads/image.png", true,
            ClickThroughTarget.Fullscreen("http://store/app", listOf("http://t/click"), listOf("http://t/redirect")), config)
        val ad = LoadResult(AdnAdPlacement.INTERSTITIAL, listOf(banner), listOf("http://t/impression"),
            listOf("http://t/close?type={close_type}"), emptyList(), SceneRequest("ad-1", null, null))
        val state = MutableStateFlow(toSceneWithMuting(banner))
        val delegate = FullscreenSceneDelegate(banner, PrepareAssetsUseCase(loader), NoOpReporter(), state, AdPlaybackMetrics(banner.id, "image", 5))
        val instance = FullscreenAdInstance(ad, listOf(VideoScene(delegate, state)), ActivityCallbacks(activity), NoOpReporter(), TrackingDelegate(tracker))
        MainScope().launch { instance.events().collect { events += it } }
        return instance
    }

    @Test
    fun showCountsDownClicksThroughAndCloses() {
        instance().show(activity)
        idle(Duration.ZERO)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val screen = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<ComposeView>().single()
        draw(screen)
        assertEquals(listOf("http://t/impression"), sent)

        tap(screen, screen.width - 25f, 25f)
        idle(Duration.ofSeconds(2))
        assertEquals(listOf(AdEvent.Impression), events)
        assertEquals(content, screen.parent)

        Thread.sleep(2000)
        draw(screen)
        tap(screen, screen.width - 60f, screen.height - 54f)
        assertEquals(listOf(AdEvent.Impression, AdEvent.Click).toString(), events.toString())
        assertEquals(listOf("http://t/impression", "http://t/click", "http://t/redirect"), sent)

        idle(Duration.ofSeconds(4))
        draw(screen)
        tap(screen, screen.width - 25f, 25f)
        idle(Duration.ZERO)
        assertEquals(AdEvent.Closed(skipped = false), events.last())
        assertEquals("http://t/close?type=user", sent.last())
        assertNull(screen.parent)
    }

    @Test
    fun sceneThatFailsToLoadIsSkippedAndClosesTheAdWithoutImpression() {
        loaded = Result.failure(IllegalStateException("no image"))
        instance().show(activity)
        idle(Duration.ZERO)
        assertEquals(listOf(AdEvent.Closed(skipped = true)), events)
        assertEquals(listOf("http://t/close?type=skip"), sent)
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun draw(view: View) = view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(Duration.ZERO)
    }
}
