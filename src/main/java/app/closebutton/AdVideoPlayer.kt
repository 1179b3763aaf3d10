/*
 * Shows a video player's view in Compose and keeps it in step with the isPlaying and isMuted
 * flags. One player is created per uuid, and it is released on destroy only when shouldRelease is
 * set.
 */
package app.closebutton

import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.ui.lifecycle.lifecycleEffect
import app.player.VideoPlayer

@Composable
fun AdVideoPlayer(
    modifier: Modifier = Modifier,
    uuid: String,
    playerFactory: () -> VideoPlayer,
    isPlaying: Boolean,
    isMuted: Boolean,
    shouldRelease: Boolean,
) {
    // The factory runs once per uuid, so recompositions with the same uuid reuse the same player
    // instance.
    val player = remember(uuid) { playerFactory() }
    val view: View = remember(player) { player.playerView }

    // Runs on first composition and again whenever isMuted changes, so mute state is pushed to the
    // player only when it changes.
    LaunchedEffect(isMuted) {
        player.setMute(isMuted)
    }

    LaunchedEffect(isPlaying) {
        if (isPlaying) {
            player.play()
        } else {
            player.pause()
        }
    }

    // Pauses the player when the host is paused and re-applies the play flag on resume, so
    // playback does not continue in the background.
    lifecycleEffect(
        onResume = {
            if (isPlaying) {
                player.play()
            } else {
                player.pause()
            }
        },
        onPause = {
            player.pause()
        },
        onDestroy = {
            if (shouldRelease) {
                player.release()
            }
        },
    )

    // A new uuid builds a new AndroidView, so the new player's view replaces the old one.
    key(uuid) {
        AndroidView(
            modifier = modifier.fillMaxSize(),
            factory = { view },
        )
    }
}
