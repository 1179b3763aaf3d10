/*
 * Shows loaded fullscreen ads in a Robolectric activity, then checks the listener's call order and
 * the tracker requests the test server records. ad() serves init, a bid carrying imageVast or a
 * given VAST, a generated PNG and a catch-all /t/ tracker route, then initializes the SDK and
 * loads. screen() finds the ComposeView the show adds under the content view, draws it and waits
 * for the impression. Taps are then aimed at pixel offsets from its corners.
 */
package ads.fullscreen

import adn.cache.VastSamples
import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import belrarex.AdViewFactory
import initialization.SdkInitializer
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnAdRequest
import io.adn.sdk.publisher.AdnError
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.PageFinishingWebView
import io.adn.sdk.draw
import io.adn.sdk.idle
import io.adn.sdk.tap
import io.adn.sdk.useStandIn
import io.adn.sdk.webViews
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import standin.StandInServer

/** The host's show() of a loaded fullscreen ad, from SDK init and load on. */
@RunWith(RobolectricTestRunner::class)
class FullscreenShowTest {
    private val server = StandInServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val listener = object : AdnFullscreenAdListener {
        override fun onAdLoaded(adInfo: AdnAdInfo) { calls += "loaded" }
        override fun onAdLoadFailed(error: AdnError) { calls += "loadFailed ${error.name}" }
        override fun onAdShown(adInfo: AdnAdInfo?) { calls += "shown" }
        override fun onAdImpression(adInfo: AdnAdInfo?) { calls += "impression" }
        override fun onAdClicked(adInfo: AdnAdInfo?) { calls += "clicked" }
        override fun onAdRewarded(adInfo: AdnAdInfo?) { calls += "rewarded" }
        override fun onAdClosed(adInfo: AdnAdInfo?) { calls += "closed" }
    }

    @After
    fun close() = server.close()

    /**
     * Every tracker URL points under /t/ on this server, so each call is recorded. The sceneClose
     * URL keeps its {close_type} macro, which the tests see replaced by the close reason, for
     * example user.
     */
    private fun imageVast(base: String = server.baseUrl()) = """<VAST version="4.1"><Ad id="ad-1"><InLine><Impression>$base/t/impression</Impression>
            <Creatives><Creative adId="image-1"><CompanionAds><Companion id="image">
              <StaticResource creativeType="image/png">$base/image.png</StaticResource>
              <CompanionClickThrough>https://store.test/app</CompanionClickThrough>
              <CompanionClickTracking>$base/t/click</CompanionClickTracking>
            </Companion></CompanionAds></Creative></Creatives>
            <Extensions><Extension type="adn"><sceneClose>$base/t/close?type={close_type}</sceneClose></Extension></Extensions>
            </InLine></Ad></VAST>"""

    private fun ad(placement: AdnAdPlacement, vast: String = imageVast()): AdnFullscreenAd {
        // The image is a real encoded 64x64 PNG rather than arbitrary bytes.
        val image = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // JSONObject.quote escapes the XML's quotes and line breaks so it fits in a JSON string.
        // close_timeout_seconds is 5, and the tests let at least that much looper time pass before
        // tapping close.
        val bid = """{"adm": ${org.json.JSONObject.quote(vast)}, "ad_id": "ad-1", "cta_text": "Install", "close_timeout_seconds": 5}"""
        // serve and route return the server, which lets the registrations chain.
        server.serve("/v1/init", "application/json", "{}".toByteArray())
            .serve("/v1/bid", "application/json", bid.toByteArray())
            .serve("/image.png", "image/png", image.toByteArray())
            .route("/t/") { StandInServer.Response.status(200) }
        useStandIn(server)
        runBlocking { SdkInitializer(activity).initialize() }
        return AdViewFactory().createActivityAdRenderer(activity, placement).apply {
            setListener(listener)
            load(AdnAdRequest("""{"bid_id": "bid-1", "placement": "${placement.value}"}"""))
            // Returns after the first listener call (load success or failure) or after 10 seconds.
            waitFor { calls.isNotEmpty() }
        }
    }

    @Test
    fun interstitialCountsDownClicksThroughAndCloses() {
        val ad = ad(AdnAdPlacement.INTERSTITIAL)
        ad.show()
        val screen = screen()
        // This tap hits the top-right corner while the close countdown is still running. The calls
        // list shows it has no effect.
        tap(screen, screen.width - 25f, 25f)
        assertEquals(listOf("loaded", "shown", "impression"), calls)

        // Real sleep plus five seconds of looper time pass the five-second close timeout before
        // the screen is redrawn.
        Thread.sleep(2000)
        idle(Duration.ofSeconds(5))
        draw(screen)
        // This tap near the bottom-right corner hits the click target. It leads to the /t/click
        // request and onAdClicked.
        tap(screen, screen.width - 60f, screen.height - 54f)
        waitFor { server.requests("/t/click").isNotEmpty() }
        tap(screen, screen.width - 25f, 25f)
        waitFor { server.requests("/t/close").isNotEmpty() }

        assertEquals(listOf("loaded", "shown", "impression", "clicked", "closed"), calls)
        // A tap on close fills {close_type} with user.
        assertEquals("type=user", server.requests("/t/close").single().query())
        // The impression tracker is called once, even though the screen was drawn several times.
        assertEquals(1, server.requests("/t/impression").size)
    }

    @Test
    fun rewardedCloseRewardsFirst() {
        val ad = ad(AdnAdPlacement.REWARDED)
        ad.show()
        val screen = screen()
        idle(Duration.ofSeconds(5))
        draw(screen)
        // For rewarded, the close tap reports rewarded before closed.
        tap(screen, screen.width - 25f, 25f)
        assertEquals(listOf("loaded", "shown", "impression", "rewarded", "closed"), calls)
    }

    /**
     * PageFinishingWebView replaces the WebView shadow for this test only.
     */
    @Test
    @Config(shadows = [PageFinishingWebView::class])
    fun htmlAdShowsItsDownloadedPage() {
        val page = "<html><body><h1>Play</h1></body></html>"
        server.serve("/page.html", "text/html", page.toByteArray())
        ad(AdnAdPlacement.INTERSTITIAL, VastSamples.html("${server.baseUrl()}/page.html")).show()
        val screen = screen() as ViewGroup
        // The WebView received the downloaded page text through loadDataWithBaseURL, not the
        // page's URL.
        assertEquals(listOf(page), webViews(screen).map { Shadow.extract<ShadowWebView>(it).lastLoadDataWithBaseURL.data })
        assertEquals(listOf("loaded", "shown", "impression"), calls)
    }

    @Test
    fun showBeforeLoadDoesNothing() {
        // Init is done here by hand because ad() would also load, and this test must show without
        // a load.
        server.serve("/v1/init", "application/json", "{}".toByteArray())
        useStandIn(server)
        runBlocking { SdkInitializer(activity).initialize() }
        val ad = AdViewFactory().createActivityAdRenderer(activity, AdnAdPlacement.INTERSTITIAL)
        ad.setListener(listener)
        ad.show()
        idle(Duration.ofSeconds(1))
        assertEquals(emptyList<String>(), calls)
        // No ComposeView was added to the content view, so show before load put nothing on screen.
        assertTrue(contentViews().none { it is ComposeView })
    }

    private fun contentViews(): List<View> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }
    }

    private fun screen(): View {
        // A zero-duration idle runs only the tasks already queued, which lets show attach its
        // view.
        idle(Duration.ZERO)
        // single() fails if show added no ComposeView or more than one.
        val screen = contentViews().filterIsInstance<ComposeView>().single()
        draw(screen)
        // Returns only after the impression has been reported, or after 10 seconds.
        waitFor { calls.contains("impression") }
        return screen
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 10 seconds of wall-clock time and returns silently on timeout, leaving
        // the caller's assertions to fail.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle(Duration.ofMillis(10))
            // A real sleep between looper steps lets work on other threads move forward.
            Thread.sleep(20)
        }
    }
}
