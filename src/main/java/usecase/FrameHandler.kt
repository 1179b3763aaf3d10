package usecase

import ads.creative.Ad
import ads.creative.AdData
import core.FrameSource

/** Turns a won native bid into its ad. */
class FrameHandler(private val frameSource: FrameSource) {
    suspend fun handle(bid: AdData): Ad = frameSource.loadAd(bid)
}
