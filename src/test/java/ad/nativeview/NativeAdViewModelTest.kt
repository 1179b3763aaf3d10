package ad.nativeview

import ads.creative.Ad
import ads.creative.AdAssetContainer
import ads.creative.AdClickEvent
import ads.creative.AdEvent
import ads.creative.ClickThroughTarget
import ads.creative.PlaybackProgress
import ads.creative.VastLinearTracking
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.reporting.NoOpReporter
import core.AdRenderer
import core.ImpressionTracker
import display.ScaleInfo
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnNativeInteractionHandler
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowser
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import measurement.VideoMeasurementController
import media.AdMeasurementController
import media.HttpSourceFactory
import media.LocalSourceFactory
import media.MediaCache
import media.MediaConfig
import media.MediaFactoryImpl
import model.MediaResource
import navigation.ExternalLinkNavigator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tracking.HttpHeaderStore
import webview.HtmlWebViewHost
import webview.VideoPlayerHost

@RunWith(RobolectricTestRunner::class)
class NativeAdViewModelTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val reporter = NoOpReporter()
    private val sent = mutableListOf<String>()
    private val tracker = object : ImpressionTracker {
        override fun sendImpressions(impressionTrackers: List<String>) = sent.addAll(impressionTrackers)
        override fun sendUrls(urls: List<String>, macros: Map<String, String>) {
            sent += urls.map { url -> macros.entries.fold(url) { u, (key, value) -> u.replace("{$key}", value) } }
        }
        override fun openLink(link: ClickThroughTarget, event: AdClickEvent?) = error("native links open in the view model")
    }
    private val opened = mutableListOf<String>()
    private val launcher = object : AdnInAppBrowserLauncher {
        override fun isInternalDeeplink(url: String) = url.startsWith("publisher://")
        override fun openInternalDeeplink(url: String) {
            opened += "internal $url"
        }
        override fun open(browser: AdnInAppBrowser) {
            opened += "browser ${browser.url}"
        }
    }
    private val events = mutableListOf<AdEvent>()

    private fun link(url: String, inAppBrowser: Boolean = true) =
        ClickThroughTarget.Native(url, listOf("http://t/click?element={clicked_element}"), inAppBrowser, emptyList())

    private fun imageAd(link: ClickThroughTarget.Native, launcher: AdnInAppBrowserLauncher?): NativeAdViewModel {
        val file = File(activity.cacheDir, "image.png")
        file.outputStream().use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = AdAssetContainer.AdAsset.Image(4, "http://ads/image.png", 2f, MediaResource.CachedFile(file.path))
        val ad = Ad(image, listOf(AdAssetContainer.Title(1, "Title"), image), link, listOf("http://t/impression"))
        val renderer = NativeVideoAdViewModel(image, AdMeasurementController(HtmlWebViewHost("1.5"), emptyList(), reporter), reporter)
        return model(ad, renderer, launcher)
    }

    private fun model(ad: Ad, renderer: AssetRenderer, launcher: AdnInAppBrowserLauncher?) =
        NativeAdViewModel(activity, ad, renderer, HttpHeaderStore(tracker), ExternalLinkNavigator(activity), launcher, reporter).also {
            MainScope().launch { it.getFlow().collect { event -> events += event } }
        }

    /** The host shows the media view and draws it a few frames apart. */
    private fun show(view: View, frames: Int = 3) {
        if (view.parent == null) activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(300, 150)) })
        val frame = Canvas(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888))
        repeat(frames) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            view.draw(frame)
        }
    }

    private fun click(model: NativeAdViewModel, element: AdnClickElement) {
        var onElementClick: (AdnClickElement) -> Unit = {}
        model.bindInteractionHandler(object : AdnNativeInteractionHandler {
            override fun setOnAdElementClick(onClick: (AdnClickElement) -> Unit) {
                onElementClick = onClick
            }
            override fun setOnMuteToggle(onToggle: (Boolean) -> Unit) = Unit
            override fun setOnReleaseMediaPlayer(onRelease: () -> Unit) = Unit
        })
        onElementClick(element)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun impressionIsSentOnceWhenTheMediaShows() {
        val model = imageAd(link("https://advertiser.example/landing"), launcher)
        val view = model.getMainMediaView()!!
        show(view)
        show(view)

        assertEquals(listOf("http://t/impression"), sent)
        assertEquals(listOf(AdEvent.Impression), events)
    }

    @Test
    fun clickGoesToTheTrackerThenOpensTheLinkAsItsActionSays() {
        click(imageAd(link("https://advertiser.example/landing"), launcher), AdnClickElement.Cta)
        click(imageAd(link("publisher://offers"), launcher), AdnClickElement.Cta)
        click(imageAd(link("market://details?id=com.advertiser"), launcher), AdnClickElement.MainMedia)
        click(imageAd(link("https://advertiser.example/page", inAppBrowser = false), null), AdnClickElement.Cta)

        assertEquals(listOf("http://t/click?element=cta", "http://t/click?element=cta", "http://t/click?element=main_media", "http://t/click?element=cta"), sent)
        assertEquals(listOf("browser https://advertiser.example/landing", "internal publisher://offers"), opened)
        val started = generateSequence { shadowOf(activity.application).nextStartedActivity }.map { it.action + " " + it.dataString }.toList().reversed()
        assertEquals(listOf("${Intent.ACTION_VIEW} market://details?id=com.advertiser", "${Intent.ACTION_VIEW} https://advertiser.example/page"), started)
        assertEquals(List(4) { AdEvent.Click }, events)
    }

    @Test
    fun destroyReleasesThePlayerAndStopsEvents() {
        val file = File(activity.cacheDir, "video.mp4")
        // An MP4 movie header of 2 s: the player stand-in reads the length from it.
        file.writeBytes(ByteBuffer.allocate(32).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(2000).array())
        val none = emptyList<String>()
        val video = AdAssetContainer.AdAsset.Video(5, "http://ads/video.mp4", VastLinearTracking(none, none, none, none, none, none, none, none, none, none, none, none, none, emptyList()),
            resource = MediaResource.CachedFile(file.path))
        val played = mutableListOf<Long>()
        val videoTracker = object : AdRenderer {
            override fun setPlaying(playing: Boolean) = Unit
            override fun setMuted(muted: Boolean) = Unit
            override fun onProgress(progress: PlaybackProgress) {
                played += progress.positionMillis
            }
        }
        val factory = MediaFactoryImpl(HttpSourceFactory(activity, MediaConfig(MediaCache(activity, activity.cacheDir, 1 shl 20))), LocalSourceFactory(activity))
        val renderer = VideoAssetRenderer(video, factory, videoTracker,
            VideoMeasurementController(VideoPlayerHost("1.5", ScaleInfo(false, 0f)), emptyList(), reporter), reporter)
        val model = model(Ad(video, impression = listOf("http://t/impression")), renderer, launcher)
        val view = model.getMainMediaView()!!
        show(view)
        assertEquals(listOf("http://t/impression"), sent)

        model.destroy()
        val playedBeforeDestroy = played.toList()
        controller.pause().resume()
        show(view)
        assertEquals(playedBeforeDestroy, played)
        assertEquals(listOf(AdEvent.Impression), events)
    }
}
