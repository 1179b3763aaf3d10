/*
 * Runs the native ad path end to end under Robolectric. The SDK is initialized against a
 * StandInServer, a bid with native markup is loaded through the fullscreen ad view, and the host
 * then shows, draws or clicks it. Listener callbacks are appended to calls and launcher actions to
 * opened, and the server records every tracker request. The tests compare these lists in order to
 * check impressions, click routing and that destroy stops video events.
 */
package ad.nativeview

import ads.creative.Ad
import ads.creative.ClickThroughTarget
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.reporting.NoOpReporter
import belrarex.AdViewFactory
import di.AppComponentHolder
import fullscreen.FullscreenAdView
import initialization.SdkInitializer
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnAdRequest
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnError
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnNativeInteractionHandler
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowser
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import io.adn.sdk.idleUntil
import io.adn.sdk.useStandIn
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val server = StandInServer()
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    /**
     * Records listener callbacks in order; load waits until this list is non-empty.
     */
    private val calls = mutableListOf<String>()
    /**
     * Records what the launcher was asked to open, so click routing can be checked without a real
     * browser.
     */
    private val opened = mutableListOf<String>()
    private val launcher = object : AdnInAppBrowserLauncher {
        override fun isInternalDeeplink(url: String) = url.startsWith("publisher://")
        override fun openInternalDeeplink(url: String) {
            opened += "deeplink $url"
        }
        override fun open(browser: AdnInAppBrowser) {
            opened += "browser ${browser.url}"
        }
    }

    /** The SDK started by the host against this test's stand-in, which takes every tracker under /t/. */
    @Before
    fun startSdk() {
        // Serves an empty JSON object as the init config before the SDK starts.
        server.serve("/v1/init", "application/json", "{}".toByteArray())
        // Every path under /t/ answers 204, so tracker sends succeed and are recorded for the
        // assertions.
        server.route("/t/") { StandInServer.Response.status(204) }
        useStandIn(server)
        // runBlocking makes initialization finish before any test body runs.
        runBlocking { SdkInitializer(activity).initialize() }
    }

    @After
    fun stop() = server.close()

    /** The host's native ad view, loading a bid whose native markup holds [media]. */
    private fun load(vararg media: JSONObject): FullscreenAdView {
        // The markup always holds the title asset with id 1, a link and one impression tracker.
        // The given media assets are appended after the title.
        val markup = JSONObject().put("native", JSONObject()
            .put("assets", JSONArray(listOf(JSONObject("""{"id":1,"title":{"text":"Aqua Rush"}}""")) + media))
            .put("link", JSONObject().put("url", "https://advertiser.test/app"))
            .put("imptrackers", JSONArray().put("https://t.test/t/impression")))
        // The bid response carries the native markup, serialized to a string, under adm.
        server.route("/v1/bid") { StandInServer.Response.json(JSONObject().put("adm", markup.toString()).toString()) }
        return AdViewFactory().createActivityAdView(activity).apply {
            setListener(object : AdnFullscreenAdListener {
                override fun onAdLoaded(adInfo: AdnAdInfo) { calls += "loaded" }
                override fun onAdLoadFailed(error: AdnError) { calls += "failed ${error.message}" }
                override fun onAdShown(adInfo: AdnAdInfo?) = Unit
                override fun onAdImpression(adInfo: AdnAdInfo?) { calls += "impression" }
                override fun onAdClicked(adInfo: AdnAdInfo?) { calls += "clicked" }
                override fun onAdRewarded(adInfo: AdnAdInfo?) = Unit
                override fun onAdClosed(adInfo: AdnAdInfo?) = Unit
            })
            load(AdnAdRequest("""{"bid_id":"bid-1","placement":"native"}"""), launcher)
            // Loading is asynchronous, so this waits until the listener reports either loaded or
            // failed.
            idleUntil { calls.isNotEmpty() }
        }
    }

    /** The host shows the media view and draws it [frames] times, 300 ms apart. */
    private fun show(view: View, frames: Int) {
        // The view is attached at 320 by 180 only on the first show. A second addView on a view
        // that already has a parent would throw.
        if (view.parent == null) activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(320, 180)) })
        repeat(frames) {
            // Each frame advances the main looper by 300 ms before drawing, so four frames cover
            // 1.2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            view.draw(Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)))
        }
    }

    @Test
    fun imageAdFromABidShowsItsPrivacyIconAndSendsItsImpressionOnce() {
        // A 16 by 9 PNG, encoded at run time, is served as the image for both media assets.
        val image = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.serve("/media/image.png", "image/png", image.toByteArray())
        val adView = load(
            JSONObject("""{"id":4,"img":{"url":"https://cdn.test/media/image.png","w":16,"h":9}}"""),
            JSONObject("""{"id":8,"img":{"url":"https://cdn.test/media/image.png","w":16,"h":9}}"""),
        )
        val ad = adView.getRenderer()!!
        // The aspect ratio 16f / 9, about 1.778, matches the 16 by 9 size given for the image.
        assertEquals("Aqua Rush" to 16f / 9, ad.getTitle() to ad.getAspectRatio())
        assertNotNull((ad.getPrivacyView() as ImageView).drawable)

        // Four 300 ms frames of visible media, then a wait until the impression tracker reaches
        // the server.
        show(ad.getMainMediaView()!!, frames = 4)
        idleUntil { server.requests("/t/impression").isNotEmpty() }
        // Two more frames after the impression must not send it again: the server count stays at 1
        // and the listener hears impression only once.
        show(ad.getMainMediaView()!!, frames = 2)
        assertEquals(listOf("loaded", "impression"), calls)
        assertEquals(1, server.requests("/t/impression").size)
    }

    @Test
    fun clickGoesToTheTrackerThenOpensTheLinkAsItsActionSays() {
        // Each click builds a fresh browser launcher model for an Ad whose only content is a
        // native click action. Its interaction handler fires the click at once, as soon as the
        // model binds its listener.
        fun click(url: String, inAppBrowser: Boolean, launcher: AdnInAppBrowserLauncher?, element: AdnClickElement) {
            // The tracker URL carries a {clicked_element} macro, which the assertions expect to be
            // replaced by cta or main_media.
            val action = ClickThroughTarget.Native(url, listOf("https://t.test/t/click?element={clicked_element}"), inAppBrowser, emptyList())
            val model = AppComponentHolder.get().createBrowserLauncher(activity, Ad(null, clickAction = action), launcher, NoOpReporter())
            model.bindInteractionHandler(object : AdnNativeInteractionHandler {
                override fun setOnAdElementClick(onClick: (AdnClickElement) -> Unit) = onClick(element)
                override fun setOnMuteToggle(onToggle: (Boolean) -> Unit) = Unit
                override fun setOnReleaseMediaPlayer(onRelease: () -> Unit) = Unit
            })
        }
        // An http link with inAppBrowser true and a launcher is expected in opened as a browser
        // open.
        click("https://advertiser.test/landing", true, launcher, AdnClickElement.Cta)
        click("publisher://offers", true, launcher, AdnClickElement.Cta)
        // A market link is expected as an ACTION_VIEW activity start, even with inAppBrowser true.
        click("market://details?id=com.advertiser", true, launcher, AdnClickElement.MainMedia)
        // With inAppBrowser false and no launcher, the link is expected as an ACTION_VIEW start.
        click("https://advertiser.test/page", false, null, AdnClickElement.Cta)
        // Click trackers are sent in the background, so the test waits for all four before
        // asserting.
        idleUntil { server.requests("/t/click").size == 4 }

        // The queries are sorted because the four background sends may arrive in any order.
        assertEquals(listOf("element=cta", "element=cta", "element=cta", "element=main_media"), server.requests("/t/click").map { it.query() }.sorted())
        assertEquals(listOf("browser https://advertiser.test/landing", "deeplink publisher://offers"), opened)
        // generateSequence stops at the first null, after every recorded activity start has been
        // taken.
        val started = generateSequence { shadowOf(activity.application).nextStartedActivity }.map { "${it.action} ${it.dataString}" }.toList()
        assertEquals(listOf("${Intent.ACTION_VIEW} https://advertiser.test/page", "${Intent.ACTION_VIEW} market://details?id=com.advertiser"), started)
    }

    @Test
    fun destroyReleasesTheVideoPlayerAndStopsItsEvents() {
        // An MP4 movie header of 2 s: the length is all the player stand-in reads.
        server.serve("/media/video.mp4", "video/mp4", ByteBuffer.allocate(32).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(2000).array())
        // A 2 s linear creative whose only tracker is complete, so any request under /t/ besides
        // the impression would show playback events after destroy.
        val vast = """<VAST version="4.1"><Ad><InLine><Creatives><Creative><Linear><Duration>00:00:02</Duration>
            <TrackingEvents><Tracking event="complete">https://t.test/t/complete</Tracking></TrackingEvents>
            <MediaFiles><MediaFile delivery="progressive" type="video/mp4">https://cdn.test/media/video.mp4</MediaFile></MediaFiles>
            </Linear></Creative></Creatives></InLine></Ad></VAST>"""
        val adView = load(JSONObject().put("id", 5).put("video", JSONObject().put("vasttag", vast)))
        val media = adView.getRenderer()!!.getMainMediaView()!!
        show(media, frames = 4)
        // Waits for loaded and impression, the two callbacks expected before destroy.
        idleUntil { calls.size == 2 }

        adView.destroy()
        controller.pause().resume()
        // 1.2 s shown before destroy plus these five frames (1.5 s) pass the 2 s duration, so
        // complete would be due if playback went on.
        show(media, frames = 5)
        // A real-time pause gives any stray background send time to reach the server.
        Thread.sleep(500)
        assertEquals(listOf("loaded", "impression"), calls)
        // Only the impression path may appear under /t/; a complete request would mean video
        // events continued after destroy.
        assertEquals(listOf("/t/impression"), server.requests().map { it.path() }.filter { it.startsWith("/t/") })
    }
}
