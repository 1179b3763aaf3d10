/*
 * Publisher-facing contract of a fullscreen ad: load it with a request, show it once ready, and
 * hear of its load, show, impression, click, reward and close through the listener.
 */
package io.adn.sdk.publisher

interface AdnFullscreenAd {
    val uuid: String
    val isReady: Boolean

    fun load(request: AdnAdRequest)

    fun show()

    fun setListener(adnFullscreenAdListener: AdnFullscreenAdListener?)

    fun destroy()
}

interface AdnFullscreenAdListener {
    fun onAdLoaded(adInfo: AdnAdInfo)

    fun onAdLoadFailed(error: AdnError)

    fun onAdShown(adInfo: AdnAdInfo?)

    fun onAdImpression(adInfo: AdnAdInfo?)

    fun onAdClicked(adInfo: AdnAdInfo?)

    fun onAdRewarded(adInfo: AdnAdInfo?)

    fun onAdClosed(adInfo: AdnAdInfo?)
}
