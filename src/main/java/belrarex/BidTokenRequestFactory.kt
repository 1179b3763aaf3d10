package belrarex

import ads.fullscreen.BidTokenHandler
import initialization.SdkInitializer
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback

/**
 * Factory object for creating [BidTokenHandler] instances.
 */
object BidTokenRequestFactory {

    /**
     * Creates a [BidTokenHandler] for requesting a bid token for the given placement.
     *
     * @param placement Target ad placement ([AdnAdPlacement]).
     * @param callback Callback receiving the bid token result.
     * @param sdkInitializer SDK initializer dependency.
     * @return Configured [BidTokenHandler] instance.
     */
    fun createBidTokenRequest(
        placement: AdnAdPlacement,
        callback: AdnBidTokenCallback,
        sdkInitializer: SdkInitializer
    ): BidTokenHandler = BidTokenHandler(
        placement,
        callback,
        sdkInitializer
    )
}
