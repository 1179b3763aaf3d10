package ads.transition

import androidx.compose.runtime.Composable
import app.ui.lifecycle.lifecycleEffect

/**
 * Follows a composable's life on screen: it appears on entering the composition and each time its
 * activity resumes, disappears each time the activity pauses, and on leaving the composition it
 * disappears and is detached from its window.
 */
@Composable
fun observe(
    onTransitionedToAppeared: () -> Unit,
    onTransitionedToDisappeared: () -> Unit,
    onDetachedFromWindow: () -> Unit,
) = lifecycleEffect(
    onResume = onTransitionedToAppeared,
    onPause = onTransitionedToDisappeared,
    onDestroy = {
        onTransitionedToDisappeared()
        onDetachedFromWindow()
    },
)
