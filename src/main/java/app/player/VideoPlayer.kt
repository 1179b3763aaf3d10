package app.player

import android.view.View

/** A video player as the ad UI drives it. */
interface VideoPlayer {
    val playerView: View

    fun setMute(muted: Boolean)

    fun play()

    fun pause()

    fun release()

    fun isDestroyed(): Boolean
}
