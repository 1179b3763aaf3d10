package io.adn.sdk.publisher

/** Receives exactly one answer per request: the encoded bid token or the error. */
interface AdnBidTokenCallback {
    fun onComplete(bidToken: String)

    fun onComplete(error: AdnError)
}
