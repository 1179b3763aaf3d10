// Stand-in for Compose for Android's AndroidView (Android-only; the build uses JetBrains Compose
// for desktop). It builds the view once with the composition's Context, applies update on every
// composition and lays out an empty box in its place; the view is a child of the hosting
// ComposeView at the box's bounds while the box is in the composition.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHostView
import kotlin.math.roundToInt

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val host = LocalHostView.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    DisposableEffect(view, host) {
        (view.parent as? ViewGroup)?.removeView(view)
        host?.addView(view)
        onDispose { host?.removeView(view) }
    }
    Box(
        modifier.onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInRoot()
            view.layoutParams = FrameLayout.LayoutParams(bounds.width.roundToInt(), bounds.height.roundToInt()).apply {
                leftMargin = bounds.left.roundToInt()
                topMargin = bounds.top.roundToInt()
            }
        },
    )
}
