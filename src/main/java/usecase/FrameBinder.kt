package usecase

import ads.creative.Ad
import core.FrameSource

/** Fetches what a native ad shows, so that its views bind to cached files. */
class FrameBinder(private val frameSource: FrameSource) {
    suspend fun bind(ad: Ad): Ad = frameSource.loadAssets(ad)
}
