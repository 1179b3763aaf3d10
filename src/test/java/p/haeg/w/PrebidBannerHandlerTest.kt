/*
 * Checks PrebidBannerHandler, which wraps a BannerView's listener. After construction,
 * view.bannerListener is the handler's listener. Each SDK callback sent through it should reach
 * the app listener, whether given in MediationParams or already set on the banner, and, where a
 * MediationRequest is given, that request's listener for the calls it defines. Loads are also
 * logged under the AdVerification tag, which reported() reads. SdkRegistry's protocol map and
 * not-verify reason shape those reports; they are global, so they are cleared after every test.
 */
package p.haeg.w

import android.os.Looper
import android.util.Size
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.life360.ads.api.exceptions.AdException
import com.life360.ads.api.rendering.BannerView
import com.life360.ads.api.rendering.listeners.Life360BannerViewListener
import com.life360.ads.rendering.bidding.interfaces.BannerEventHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class PrebidBannerHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because callbacks may arrive off the main thread while idleUntil polls.
     */
    private val heard = Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())
    private val appListener = object : Life360BannerViewListener {
        override fun onAdLoaded(bannerView: BannerView?) { heard += "loaded" to bannerView }
        override fun onLife360AdLoaded(bannerView: BannerView?) { heard += "life360 loaded" to bannerView }
        override fun onAdDisplayed(bannerView: BannerView?) { heard += "displayed" to bannerView }
        override fun onAdFailed(bannerView: BannerView?, exception: AdException?) { heard += "failed" to exception }
        override fun onAdClicked(bannerView: BannerView?) { heard += "clicked" to bannerView }
        override fun onAdClosed(bannerView: BannerView?) { heard += "closed" to bannerView }
    }

    /**
     * A banner for ad unit "unit-7" with a single 320x50 size; the default event handler holds no
     * embedded view.
     */
    private fun banner(eventHandler: BannerEventHandler = object : BannerEventHandler {}) =
        BannerView(app, eventHandler, BannerView.BidResponse(BannerView.AdUnitConfiguration("unit-7", setOf(Size(320, 50)))))

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        // Unlike the shared helper, this one fails the test when time runs out.
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun reported() = ShadowLog.getLogsForTag("AdVerification").map { it.msg }

    @After
    fun forgetEngineState() {
        SdkRegistry.getAdNetworkProtocols().clear()
        SdkRegistry.setNotVerifyReason(null)
    }

    @Test
    fun eachCallbackReachesTheAppListenerAndTheRequestListener() {
        val requestHeard = Collections.synchronizedList(mutableListOf<String>())
        val requestListener = object : MediationAdListener {
            override fun onAdLoaded(ad: Any?) { requestHeard += "loaded" }
            override fun onAdDisplayed(ad: Any?) { requestHeard += "displayed" }
            override fun onAdClicked() { requestHeard += "clicked" }
            override fun onAdClosed() { requestHeard += "closed" }
        }
        val view = banner()
        val request = MediationRequest(view, AdFormat.BANNER, requestListener)
        PrebidBannerHandler(MediationParams(adView = view, listenerObject = appListener, mediationRequest = request))
        val sdk = view.bannerListener
        val failure = AdException("no fill")

        sdk.onAdLoaded(view)
        // Waits for each delivery before sending the next, so the order in heard follows the order
        // of sending.
        idleUntil { heard.size == 1 }
        sdk.onAdDisplayed(view)
        idleUntil { heard.size == 2 }
        sdk.onAdClosed(view)
        // A repeated close with nothing in between is expected to be dropped, while the close
        // after the click goes through.
        sdk.onAdClosed(view)
        sdk.onAdClicked(view)
        idleUntil { heard.size == 4 }
        sdk.onAdClosed(view)
        sdk.onAdFailed(view, failure)
        // Failure and the second kind of load reach only the app listener; the request listener
        // has no such methods.
        sdk.onLife360AdLoaded(view)

        val expected = listOf("loaded", "displayed", "closed", "clicked", "closed").map { it to view } +
            listOf("failed" to failure, "life360 loaded" to view)
        assertEquals(expected, heard)
        // The request listener is not expected to hear the load, only the events after it.
        assertEquals(listOf("displayed", "closed", "clicked", "closed"), requestHeard)
    }

    @Test
    fun loadOfABannerThatGamDidNotWinIsReportedWithItsSize() {
        val view = banner()
        PrebidBannerHandler(MediationParams(adView = view, listenerObject = appListener))

        view.bannerListener.onAdLoaded(view)
        idleUntil { heard.isNotEmpty() }

        val report = reported().last()
        // The report names the adapter and takes its width and height from the ad unit's single
        // size.
        assertTrue(report, report.startsWith("ad loaded via Life360AdsSDK-appHarbrAdapter: MediationAdInfo(adSdk=PREBID_LIFE360"))
        assertTrue(report, report.endsWith("creativeId=unit-7, sizeInfo=AdSizeInfo(adFormat=BANNER, width=320, height=50))"))
    }

    @Test
    fun loadOfABannerThatGamWonGoesToTheGamHandler() {
        // The protocol reports that another SDK won the bid, so the load should be reported
        // through that SDK's handler.
        SdkRegistry.getAdNetworkProtocols()[AdSdk.PREBID_LIFE360] = AdNetworkProtocol { _, _, _ -> WinningBid(AdSdk.GAM) }
        val gamView = AdManagerAdView(app)
        // The event handler carries the winning view as embeddedBanner, and the report expects
        // that view as the ad, with the creativeId from the params and no size.
        val view = banner(object : BannerEventHandler { val embeddedBanner = gamView })
        PrebidBannerHandler(MediationParams(adView = view, listenerObject = appListener, creativeId = "creative-3"))

        view.bannerListener.onAdLoaded(view)
        idleUntil { heard.isNotEmpty() }

        assertEquals(
            listOf("ad load", "ad loaded via GAM: MediationAdInfo(adSdk=GAM, ad=$gamView, adFormat=BANNER, creativeId=creative-3, sizeInfo=null)"),
            reported(),
        )
        assertEquals(listOf("loaded" to view), heard)
    }

    @Test
    fun loadThatCannotBeVerifiedIsReportedSoAndNotWithItsSize() {
        // With a not-verify reason, the report is a NotVerifiedEvent with AdSdk.NONE and no size,
        // yet the app listener still hears the load.
        SdkRegistry.setNotVerifyReason("not initialized")
        val view = banner()
        PrebidBannerHandler(MediationParams(adView = view, listenerObject = appListener, creativeId = "creative-5"))

        view.bannerListener.onAdLoaded(view)
        idleUntil { heard.isNotEmpty() }

        val expected = NotVerifiedEvent(AdFormat.BANNER, "creative-5", view, AdSdk.NONE, null, null, "not initialized")
        assertEquals(listOf("ad load", expected.toString()), reported())
        assertEquals(listOf("loaded" to view), heard)
    }

    @Test
    fun appListenerSetOnTheBannerHearsTheLoad() {
        val view = banner()
        // A listener set on the banner, with none in the params, must be kept and still hear the
        // load.
        view.setBannerListener(appListener)
        PrebidBannerHandler(MediationParams(adView = view))

        view.bannerListener.onAdLoaded(view)
        idleUntil { heard.isNotEmpty() }

        assertEquals(listOf("loaded" to view), heard)
    }

    @Test
    fun bannerWithoutAnAppListenerIsAttachedWithNoReport() {
        // With no listener anywhere, building the handler alone logs nothing.
        PrebidBannerHandler(MediationParams(adView = banner()))

        assertEquals(emptyList<String>(), reported())
    }
}
