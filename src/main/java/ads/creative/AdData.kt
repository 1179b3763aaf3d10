package ads.creative

/** A won bid: its ad markup (the VAST document) and the bid's identity for diagnostics. */
class AdData(private val adMarkup: String, private val bidInfo: BidInfo) {
    fun key(): String = adMarkup

    fun entry(): BidInfo = bidInfo
}

data class BidInfo(val bidId: String?, val campaignId: String?)
