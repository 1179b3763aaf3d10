package p.haeg.w

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdView

/** Handles a GAM banner that another SDK's banner shows: reports its load for verification. */
class GamBannerHandler(private val mediationParams: MediationParams) {
    private val eventReporter = EventReporter()

    fun handleAd(adView: AdManagerAdView) {
        eventReporter.reportAdLoaded(MediationAdInfo(AdSdk.GAM, adView, AdFormat.BANNER, mediationParams.creativeId), "GAM")
    }

    /** Nothing is held past handleAd, so nothing is left to clear. */
    fun clear() {}
}
