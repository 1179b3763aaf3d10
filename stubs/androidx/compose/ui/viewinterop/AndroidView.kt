// Stand-in for Compose for Android's AndroidView (Android-only; the build uses JetBrains Compose
// for desktop). It builds the view once with the composition's Context, applies update on every
// composition and lays out an empty box in its place: the Android view itself is not drawn.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    Box(modifier)
}
