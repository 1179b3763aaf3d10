package core

import ads.creative.VastAdData

/** Resolves a VAST document (following its wrappers) into the ad it describes. */
interface AsyncResolver {
    suspend operator fun invoke(xml: String): VastAdData
}
