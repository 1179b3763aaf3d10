package ads.view

/** What the user did on a scene's view: a tap (Pause) or a swipe of value seconds (Measurement). */
sealed class AdViewEvents {
    data object Pause : AdViewEvents()

    data class Measurement(val value: Double) : AdViewEvents()
}
