package fullscreen

import io.adn.sdk.publisher.AdnAdRequest
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnNativeAdRenderer
import io.adn.sdk.publisher.AdnNativeInteractionHandler
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/**
 * A native ad as the host drives it: it loads a won bid, then hands out the ad's renderer (and its
 * metadata alone), takes the host's interaction handler, and is destroyed with the host's view.
 * Load, impression and click reach the listener.
 */
interface FullscreenAdView {
    fun setListener(listener: AdnFullscreenAdListener?)

    /** The in-app browser launcher, when given, opens deeplinks and in-app browser pages. */
    fun load(request: AdnAdRequest, inAppBrowserLauncher: AdnInAppBrowserLauncher? = null)

    /** Null until the ad is loaded. */
    fun getRenderer(): AdnNativeAdRenderer?

    /** The loaded ad's texts and aspect ratio, with no media and no tracking; null until loaded. */
    fun getMetadata(): AdnNativeAdRenderer?

    fun bindInteractionHandler(interactionHandler: AdnNativeInteractionHandler)

    fun destroy()
}
