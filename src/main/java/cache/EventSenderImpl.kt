package cache

import ads.creative.AdData
import ads.creative.AdMeta
import ads.creative.BidInfo
import ads.creative.JsBridge
import ads.creative.LoadingStrategy
import app.util.UrlEncoder
import common.JsonConverter
import core.BidTokenProvider
import core.EventSender
import io.adn.sdk.publisher.AdnAdPlacement
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import remote.RemoteFetcher
import urls.AdUrlBuilder

/**
 * Fetches a won bid from the bid endpoint: the mediation layer's bid response names the bid and its
 * placement; the request carries the app, device and privacy parameters and a fresh bid token, and
 * the answer holds the ad markup (VAST) with the ad's metadata.
 */
class EventSenderImpl(
    private val remote: RemoteFetcher,
    private val urlBuilder: AdUrlBuilder,
    private val converter: JsonConverter,
    private val bidTokens: BidTokenProvider,
) : EventSender {
    override suspend fun fetchBid(bidResponse: String): AdData {
        val won = converter.json.decodeFromString(WonBid.serializer(), bidResponse)
        val placement = AdnAdPlacement.entries.first { it.value == won.placement }
        val url = urlBuilder.build() + "&bid_id=" + UrlEncoder.encode(won.bidId) + "&token=" + UrlEncoder.encode(bidTokens.createBidToken(placement))
        val bid = converter.json.decodeFromString(Bid.serializer(), remote.fetch(url))
        val meta = AdMeta(
            adId = bid.adId,
            impressionGroup = bid.impressionGroup,
            closeTimeoutSeconds = bid.closeTimeoutSeconds,
            ctaText = bid.ctaText,
            loadingStrategy = if (bid.preload) LoadingStrategy.DownloadAndPreload else LoadingStrategy.DownloadOnly,
        )
        return AdData(bid.adm, BidInfo(won.bidId, bid.campaignId), JsBridge(placement, meta, bid.assetsClickEvents, bid.groupToken))
    }

    /** What the mediation layer hands in: the won bid's id and placement. */
    @Serializable
    private class WonBid(
        @SerialName("bid_id") val bidId: String,
        val placement: String,
    )

    /** The bid endpoint's answer. */
    @Serializable
    private class Bid(
        val adm: String,
        @SerialName("campaign_id") val campaignId: String? = null,
        @SerialName("ad_id") val adId: String? = null,
        @SerialName("impression_group") val impressionGroup: String? = null,
        @SerialName("group_token") val groupToken: String? = null,
        @SerialName("assets_click_events") val assetsClickEvents: List<String> = emptyList(),
        @SerialName("close_timeout_seconds") val closeTimeoutSeconds: Int = 5,
        @SerialName("cta_text") val ctaText: String? = null,
        val preload: Boolean = false,
    )
}
