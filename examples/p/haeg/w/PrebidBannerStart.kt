/*
 * Builds banner views with a bid response and attaches PrebidBannerHandler to each one, in three
 * cases. In the first, the listener is passed in the params. In the second, GAM is registered as
 * the winner and an AdManagerAdView is embedded. In the third, the listener is set on the banner
 * and none is given in the params. Each case fires callbacks through the banner's bannerListener
 * and calls settle with a running total of expected app-listener calls. heard and reportedCount
 * are shared across the cases, so both only grow, and each settle prints only the AdVerification
 * lines not printed yet.
 */
package p.haeg.w

import android.os.Looper
import android.util.Size
import com.appharbr.sdk.engine.AdSdk
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.life360.ads.api.exceptions.AdException
import com.life360.ads.api.rendering.BannerView
import com.life360.ads.api.rendering.listeners.Life360BannerViewListener
import com.life360.ads.rendering.bidding.interfaces.BannerEventHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Start of the banner handler: does the banner SDK's part. It builds banners with a bid response,
 * attaches the handler with the app's listener (given to it, or set on the banner), fires the SDK's callbacks and prints what reached
 * the app's listener and what was reported.
 */
@RunWith(RobolectricTestRunner::class)
class PrebidBannerStart {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The total number of app-listener calls across all cases. The settle targets are cumulative:
     * 1, then 3, 5, 6, 7 and 8.
     */
    private var heard = 0
    /**
     * The index of the first AdVerification log line not printed yet.
     */
    private var reportedCount = 0

    private val appListener = object : Life360BannerViewListener {
        override fun onAdLoaded(bannerView: BannerView?) = hear("onAdLoaded")
        override fun onLife360AdLoaded(bannerView: BannerView?) = hear("onLife360AdLoaded")
        override fun onAdDisplayed(bannerView: BannerView?) = hear("onAdDisplayed")
        override fun onAdFailed(bannerView: BannerView?, exception: AdException?) = hear("onAdFailed: ${exception?.message}")
        override fun onAdClicked(bannerView: BannerView?) = hear("onAdClicked")
        override fun onAdClosed(bannerView: BannerView?) = hear("onAdClosed")
    }

    private fun hear(callback: String) {
        heard++
        println("  app listener <- $callback")
    }

    /**
     * Each banner gets the unit "banner-unit" with a single 320x50 size.
     */
    private fun banner(eventHandler: BannerEventHandler) =
        BannerView(app, eventHandler, BannerView.BidResponse(BannerView.AdUnitConfiguration("banner-unit", setOf(Size(320, 50)))))

    /** Lets the handler's work and the main thread run until the app's listener has heard [count] callbacks. */
    private fun settle(count: Int) {
        // Gives up after 5 s without failing, and prints the reported lines whether or not the
        // count was reached.
        val deadline = System.currentTimeMillis() + 5000
        while (heard < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // drop(reportedCount) skips the lines that earlier calls printed, and the counter grows
        // with each line printed here.
        ShadowLog.getLogsForTag("AdVerification").drop(reportedCount).forEach {
            println("  reported: ${it.msg}")
            reportedCount++
        }
    }

    @Test
    fun start() {
        println("A banner won by a bid:")
        val view = banner(object : BannerEventHandler {})
        PrebidBannerHandler(MediationParams(adView = view, listenerObject = appListener, creativeId = "creative-1"))
        // This is read after the handler is attached, and the test fires the SDK's callbacks
        // through this listener.
        val sdk = view.bannerListener
        sdk.onAdLoaded(view)
        // Waits for the load call before the display and click calls, whose two callbacks bring
        // the total to 3.
        settle(1)
        sdk.onAdDisplayed(view)
        sdk.onAdClicked(view)
        settle(3)
        sdk.onAdClosed(view)
        sdk.onAdFailed(view, AdException("no fill"))
        settle(5)

        println("A banner that GAM won, shown through the GAM view it embeds:")
        // Registers a protocol that names GAM as the winner for any input. It stays in the
        // registry until it is cleared below.
        SdkRegistry.getAdNetworkProtocols()[AdSdk.PREBID_LIFE360] = AdNetworkProtocol { _, _, _ -> WinningBid(AdSdk.GAM) }
        val gamView = AdManagerAdView(app)
        // The event handler exposes the AdManagerAdView as embeddedBanner.
        val gamBanner = banner(object : BannerEventHandler { val embeddedBanner = gamView })
        PrebidBannerHandler(MediationParams(adView = gamBanner, listenerObject = appListener, creativeId = "creative-2"))
        gamBanner.bannerListener.onAdLoaded(gamBanner)
        // One more load call is expected, for a total of 6.
        settle(6)

        println("A banner whose app listener was set on the banner itself, attached without listenerObject:")
        // Clearing the registry keeps the GAM answer out of the third case.
        SdkRegistry.getAdNetworkProtocols().clear()
        val ownListenerBanner = banner(object : BannerEventHandler {})
        // The listener is set on the banner itself, and the MediationParams below gets no
        // listenerObject.
        ownListenerBanner.setBannerListener(appListener)
        PrebidBannerHandler(MediationParams(adView = ownListenerBanner, creativeId = "creative-3"))
        ownListenerBanner.bannerListener.onAdLoaded(ownListenerBanner)
        settle(7)
        ownListenerBanner.bannerListener.onAdClicked(ownListenerBanner)
        // The load and the click each add one call, for totals of 7 and 8.
        settle(8)
    }
}
