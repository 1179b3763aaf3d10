package ads.creative

/** What a scene's content reports: it started, was muted or unmuted, clicked, or ended. */
sealed class AdInteractionEvent {
    data object Started : AdInteractionEvent()

    data object Muted : AdInteractionEvent()

    data object Unmuted : AdInteractionEvent()

    data object Click : AdInteractionEvent()

    data class Ended(val reason: String) : AdInteractionEvent()
}
