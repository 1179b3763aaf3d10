package p.haeg.w

import com.appharbr.sdk.engine.adformat.AdFormat

/**
 * What a mediation handler is made for: the ad's view, the app's own listener of that view, the
 * creative id, the app's verification listener and the mediation request the ad answers.
 */
data class MediationParams(
    val adView: Any?,
    val listenerObject: Any? = null,
    val creativeId: String? = null,
    val ahListener: Any? = null,
    val mediationRequest: MediationRequest? = null,
)

/** A mediation layer's request for an ad of a format, with the listener it waits on. */
class MediationRequest(val ad: Any?, val adFormat: AdFormat, val adListener: MediationAdListener?)

/** The mediation layer's listener of an ad. */
interface MediationAdListener {
    fun onAdLoaded(ad: Any?)

    fun onAdDisplayed(ad: Any?)

    fun onAdClicked()

    fun onAdClosed()
}
