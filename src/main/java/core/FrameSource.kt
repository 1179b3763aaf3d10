package core

import ads.creative.Ad
import ads.creative.AdData

/**
 * Loads native ads (the frames a native ad view shows): reads a won bid's native markup into its
 * [Ad], then fetches the assets the ad shows.
 */
interface FrameSource {
    /** The ad the bid's markup describes; its video is resolved from its VAST, no file is fetched. */
    suspend fun loadAd(data: AdData): Ad

    /** The same ad with its icon, privacy icon and main media downloaded to the asset cache. */
    suspend fun loadAssets(ad: Ad): Ad
}
