package app.telemetry

import ads.creative.BidInfo
import io.adn.sdk.publisher.AdnAdPlacement

/** The diagnostic ad cache: the SDK and ad context that diagnostic events are filled from. */
interface CacheStore {
    val sdkInitDate: String?
    val sdkSessionId: String?
    val extraInitDebug: String?
    val adPlacement: AdnAdPlacement?
    val bidInfo: BidInfo?
    val showStarted: Boolean
    val sceneExpectedCount: Int?
}
