package app.ui.lifecycle

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import lifecycle.ActivityCallbacks

/**
 * Follows the hosting activity while in composition: onResume on entering (the activity shows
 * it) and on each resume, onPause on each pause, onDestroy on leaving the composition.
 */
@Composable
fun lifecycleEffect(onResume: () -> Unit, onPause: () -> Unit, onDestroy: () -> Unit) {
    val activity = LocalContext.current as? Activity
    val resume by rememberUpdatedState(onResume)
    val pause by rememberUpdatedState(onPause)
    val destroy by rememberUpdatedState(onDestroy)
    DisposableEffect(activity) {
        val callbacks = activity?.let { ActivityCallbacks(it) }
        callbacks?.observe(onResume = { resume() }, onPause = { pause() })
        resume()
        onDispose {
            callbacks?.release()
            destroy()
        }
    }
}
