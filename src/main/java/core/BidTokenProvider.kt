package core

import io.adn.sdk.publisher.AdnAdPlacement

/** Builds the encoded bid token for a placement (BidTokenRepository). */
interface BidTokenProvider {
    suspend fun createBidToken(placement: AdnAdPlacement): String
}
