/*
 * Checks that AdVideoPlayer and AdTrackingView, hosted in a ComposeView, replace their Android
 * view when the uuid they receive changes. shownForEachUuid sets the uuid to first and then
 * second, idles and draws after each, and returns the host's children each time. The tests compare
 * those children with the views their factory or attach callback recorded.
 */
package app.closebutton

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import app.player.VideoPlayer
import io.adn.sdk.draw
import io.adn.sdk.idle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import visibility.VisibilityTracker

@RunWith(RobolectricTestRunner::class)
class AdViewUuidTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The views on screen in a ComposeView showing [content] for one uuid, then for a new one. */
    private fun shownForEachUuid(content: @Composable (String) -> Unit): List<List<View>> {
        // Compose state: assigning value recomposes the content with the new uuid.
        val uuid = mutableStateOf("first")
        val host = ComposeView(activity).apply { setContent { content(uuid.value) } }
        // A fixed 320x180 size gives the host a real layout for its children.
        activity.setContentView(host, ViewGroup.LayoutParams(320, 180))
        return listOf("first", "second").map {
            uuid.value = it
            idle(Duration.ofMillis(100))
            draw(host)
            (0 until host.childCount).map(host::getChildAt)
        }
    }

    @Test
    fun aNewUuidShowsTheNewPlayersViewAndTheNewTrackingView() {
        val players = mutableListOf<View>()
        val shownPlayers = shownForEachUuid { uuid ->
            AdVideoPlayer(uuid = uuid, playerFactory = { player(View(activity).also(players::add)) }, isPlaying = false, isMuted = true, shouldRelease = true)
        }
        // players holds one view per uuid, and each step shows only that uuid's view, so every
        // uuid change built and showed a new player view.
        assertEquals(players.map(::listOf), shownPlayers)

        val attached = mutableListOf<View>()
        val shownTrackingViews = shownForEachUuid { uuid ->
            AdTrackingView(uuid, Modifier, VisibilityTracker(), onViewAttached = { attached += it }, onVisiblePercentChanged = {}, onViewDetached = {})
        }
        // Each uuid attached a new tracking view, and only that view is shown.
        assertEquals(attached.map(::listOf), shownTrackingViews)
    }

    /**
     * A VideoPlayer whose only behaviour is handing back the given view; every other call does
     * nothing.
     */
    private fun player(view: View) = object : VideoPlayer {
        override val playerView = view
        override fun setMute(muted: Boolean) = Unit
        override fun play() = Unit
        override fun pause() = Unit
        override fun release() = Unit
        override fun isDestroyed() = false
    }
}
