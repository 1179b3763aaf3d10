package telemetry

import ads.creative.BidInfo
import app.telemetry.CacheStore
import io.adn.sdk.publisher.AdnAdPlacement

/**
 * The diagnostic ad cache of one remote reporter: the SDK session it reports from (start date,
 * SDK id, environment) and the ad it last heard of.
 */
class EventFields : CacheStore {
    var sessionStart: String? = null
    var sdkId: String? = null
    var environment: String? = null

    override val sdkInitDate: String? get() = sessionStart
    override val sdkSessionId: String? get() = sdkId
    override val extraInitDebug: String? get() = environment

    @Volatile
    override var adPlacement: AdnAdPlacement? = null
    @Volatile
    override var bidInfo: BidInfo? = null
    @Volatile
    override var showStarted: Boolean = false
    @Volatile
    override var sceneExpectedCount: Int? = null

    override fun store(bidInfo: BidInfo) {
        this.bidInfo = bidInfo
    }

    override fun record(adPlacement: AdnAdPlacement) {
        this.adPlacement = adPlacement
    }

    /** A show begins anew: its context is cleared, the ad's bid and placement stay. */
    override fun clear(date: String) {
        showStarted = false
        sceneExpectedCount = null
    }

    override fun setLimit(limit: Int) {
        sceneExpectedCount = limit
    }
}
