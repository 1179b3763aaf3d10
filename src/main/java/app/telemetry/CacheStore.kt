package app.telemetry

import ads.creative.BidInfo
import io.adn.sdk.publisher.AdnAdPlacement

/**
 * The diagnostic ad cache: the SDK and ad context that diagnostic events are filled from. The
 * reporter stores the won bid and the placement, clears the show context and sets the expected
 * scene count.
 */
interface CacheStore {
    val sdkInitDate: String?
    val sdkSessionId: String?
    val extraInitDebug: String?
    val adPlacement: AdnAdPlacement?
    val bidInfo: BidInfo?
    val showStarted: Boolean
    val sceneExpectedCount: Int?

    fun store(bidInfo: BidInfo)

    fun record(adPlacement: AdnAdPlacement)

    fun clear(date: String)

    fun setLimit(limit: Int)
}
