package core

import ads.creative.AdData

/** The bid fetch: the won bid, with its ad markup, that a mediation bid response stands for. */
interface EventSender {
    suspend fun fetchBid(bidResponse: String): AdData
}
