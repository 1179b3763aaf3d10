package ads.creative

/**
 * A won bid: its ad markup (the VAST document), the bid's identity for diagnostics and the rest of
 * its response.
 */
class AdData(
    private val adMarkup: String,
    private val bidInfo: BidInfo,
    private val bidResponse: JsBridge = JsBridge(),
) {
    fun key(): String = adMarkup

    fun entry(): BidInfo = bidInfo

    fun bidResponse(): JsBridge = bidResponse
}

data class BidInfo(val bidId: String?, val campaignId: String?)
