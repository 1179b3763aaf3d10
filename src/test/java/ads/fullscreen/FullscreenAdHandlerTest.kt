/*
 * Loads fullscreen ads end to end through AdViewFactory's activity renderer. A StandInServer
 * answers init, the bid request, the VAST tag and the media files. The listener logs only load
 * outcomes into calls, so each test checks a single load result and uses the server's request log
 * to check the order of fetches. startSdk initializes the SDK before every test. load then sends a
 * bid request JSON naming the placement, with an optional timeout.
 */
package ads.fullscreen

import adn.cache.VastSamples
import android.app.Activity
import android.os.Looper
import belrarex.AdViewFactory
import initialization.SdkInitializer
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnAdRequest
import io.adn.sdk.publisher.AdnError
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.idleUntil
import io.adn.sdk.useStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class FullscreenAdHandlerTest {
    private val server = StandInServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val listener = object : AdnFullscreenAdListener {
        override fun onAdLoaded(adInfo: AdnAdInfo) { calls += "loaded ${adInfo.placement} ${adInfo.adId}" }
        override fun onAdLoadFailed(error: AdnError) { calls += "failed ${error.name}" }
        override fun onAdShown(adInfo: AdnAdInfo?) = Unit
        override fun onAdImpression(adInfo: AdnAdInfo?) = Unit
        override fun onAdClicked(adInfo: AdnAdInfo?) = Unit
        override fun onAdRewarded(adInfo: AdnAdInfo?) = Unit
        override fun onAdClosed(adInfo: AdnAdInfo?) = Unit
    }

    /** The SDK started by the host against this test's stand-in (a component built for it). */
    @Before
    fun startSdk() {
        // The init response is registered before useStandIn and initialize, so the init call made
        // by initialize finds it.
        server.serve("/v1/init", "application/json", "{}".toByteArray())
        useStandIn(server)
        runBlocking { SdkInitializer(activity).initialize() }
    }

    @After
    fun stop() = server.close()

    private fun serveBid(vast: String) {
        // The bid JSON carries the VAST text as adm and ad-1 as ad_id, which is the adId the
        // loaded callback logs.
        server.route("/v1/bid") { StandInServer.Response.json(JSONObject(mapOf("adm" to vast, "ad_id" to "ad-1")).toString()) }
    }

    private fun load(placement: AdnAdPlacement, timeoutSeconds: Int? = null) =
        AdViewFactory().createActivityAdRenderer(activity, placement).apply {
            setListener(listener)
            // timeoutSeconds stays null unless a test passes it; only the timeout test does.
            load(AdnAdRequest(JSONObject(mapOf("bid_id" to "bid-1", "placement" to placement.value)).toString(), timeoutSeconds))
        }

    @Test
    fun bidLeadsThroughAWrapperToTheAdWithItsMedia() {
        val base = server.baseUrl()
        // The inline sample's media URLs point at this server, so the load downloads them and the
        // request log records the order.
        server.serve("/vast/inline.xml", "application/xml", VastSamples.inline("$base/media/video.mp4", "$base/media/end.png").toByteArray())
        server.serve("/media/video.mp4", "video/mp4", byteArrayOf(1, 2, 3))
        server.serve("/media/end.png", "image/png", byteArrayOf(4, 5))
        serveBid(VastSamples.wrapper("$base/vast/inline.xml", "https://t.test/wrapper"))

        val ad = load(AdnAdPlacement.REWARDED)
        // Waits for the first listener call, whether it is a success or a failure.
        idleUntil { calls.isNotEmpty() }

        assertEquals(listOf("loaded REWARDED ad-1"), calls)
        assertTrue(ad.isReady)
        // Init requests are filtered out. The remaining order is the bid, then the wrapper's
        // target, then the video before the end card.
        assertEquals(
            listOf("/v1/bid", "/vast/inline.xml", "/media/video.mp4", "/media/end.png"),
            server.requests().map { it.path() }.filter { it != "/v1/init" },
        )
    }

    @Test
    fun timeoutFailsTheLoadOnceAndALateResultIsDropped() {
        val base = server.baseUrl()
        server.serve("/media/video.mp4", "video/mp4", byteArrayOf(1, 2, 3))
        server.serve("/media/end.png", "image/png", byteArrayOf(4, 5))
        val bid = JSONObject(mapOf("adm" to VastSamples.inline("$base/media/video.mp4", "$base/media/end.png"))).toString()
        // The server holds the bid answer for one second, as long as the one-second load timeout
        // below.
        server.route("/v1/bid") { Thread.sleep(1000); StandInServer.Response.json(bid) }

        val ad = load(AdnAdPlacement.INTERSTITIAL, timeoutSeconds = 1)
        // Advancing the main looper by one second fires the timeout while the bid is still held
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("failed load_timeout"), calls)

        // The load carries on after the timeout; the end-card request shows the late result
        // reached its last download.
        idleUntil { server.requests("/media/end.png").isNotEmpty() }
        Thread.sleep(500)
        // The extra real sleep and looper time give a late onAdLoaded the chance to be delivered.
        // calls must still hold only the timeout failure, and the ad must not be ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("failed load_timeout"), calls)
        assertFalse(ad.isReady)
    }
}
