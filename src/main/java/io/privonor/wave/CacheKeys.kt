/*
 * Builds cache key strings by joining a fixed prefix and a caller-supplied value with an
 * underscore; for example forAd("42") gives "PRIVONOR_DSP_AD_42".
 */
package io.privonor.wave

object CacheKeys {
    private const val SENTRY_HASH = "io.privonor.wave.SENTRY_HASH"
    private const val RETRIEVED_AD = "RETRIEVED_AD"
    private const val PRIVONOR_DSP_AD = "PRIVONOR_DSP_AD"
    private const val CACHE_KEY_SEPARATOR = "_"

    internal fun sentryHash(hash: String) = join(SENTRY_HASH, hash)

    /**
     * Unlike the other keys, the placement id comes first and the constant last.
     */
    internal fun retrievedAd(placementId: String) = join(placementId, CacheKeys.RETRIEVED_AD)

    internal fun forAd(adId: String) = join(PRIVONOR_DSP_AD, adId)

    private fun join(vararg part: String) = part.joinToString(CACHE_KEY_SEPARATOR)
}
