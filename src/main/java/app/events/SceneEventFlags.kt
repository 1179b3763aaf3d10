package app.events

import app.fullscreen.state.AdSceneEvent

/** Which of a scene's one-time events have happened. */
class SceneEventFlags {
    private val fired = mutableSetOf<AdSceneEvent>()

    fun hasEvent(event: AdSceneEvent): Boolean = synchronized(fired) { event in fired }

    /** Runs block only the first time event is passed. */
    fun runOnce(event: AdSceneEvent, block: () -> Unit) {
        if (synchronized(fired) { fired.add(event) }) block()
    }
}
