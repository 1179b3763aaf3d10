package state

import errors.AdError

/** Where a scene or a native asset stands in its load and show life. */
sealed class SceneState {
    data object Idle : SceneState()

    data object Ready : SceneState()

    /** Shown or skipped before its asset was ready. */
    data object NotReady : SceneState()

    data object Released : SceneState()

    data class Failed(val error: AdError) : SceneState()
}
