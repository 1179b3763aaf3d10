package state

/** What a player reports besides progress. */
sealed class PlayerState {
    data class Position(val positionMs: Long) : PlayerState()

    data object Completed : PlayerState()
}
