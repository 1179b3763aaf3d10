package ads.creative

/** What a shown ad reports to its handler. */
sealed class AdEvent {
    data object Impression : AdEvent()

    data object Click : AdEvent()

    /** skipped: the ad was closed through a skip, before its content ran out. */
    data class Closed(val skipped: Boolean) : AdEvent()
}

object RewardChecker {
    /** A close earns the reward unless the ad was skipped. */
    fun isRewarded(event: AdEvent.Closed): Boolean = !event.skipped
}

enum class CloseOrigin {
    User,
    System,
}
