package ads.creative

/** What the install referrer holds for the ad SDK: the callback token URL, or nothing. */
sealed interface ReferrerResult {
    data class Found(val token: String) : ReferrerResult

    data object NotFound : ReferrerResult
}
