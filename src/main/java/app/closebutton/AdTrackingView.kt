package app.closebutton

import visibility.VisibilityTracker
import ads.transition.observe
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun AdTrackingView(
  uuid: String,
  modifier: Modifier,
  visibilityTracker: VisibilityTracker,
  onViewAttached: (FrameLayout) -> Unit,
  onVisiblePercentChanged: (Float) -> Unit,
  onViewDetached: () -> Unit
) {
  val context = LocalContext.current
  // The same view is reused until the uuid changes.
  val adsView = remember(uuid) {
    FrameLayout(context)
  }

  // The factory returns the remembered view, so recomposition never creates a second FrameLayout
  // for the same uuid; a new uuid builds a new AndroidView, which shows the new view.
  key(uuid) {
    AndroidView(
      modifier = modifier,
      factory = { _ ->
        adsView
      })
  }

  // Hands the view to the caller and starts visibility tracking once per uuid.
  LaunchedEffect(uuid) {
    // The caller gets the view before tracking starts.
    onViewAttached.invoke(adsView)
    visibilityTracker.startTracking(
      adsView, onVisiblePercentChanged
    )
  }

  // On detach, tracking stops before the caller is told, so the tracker lets go of the view first.
  observe(
    onTransitionedToAppeared = {
      visibilityTracker.onAppeared()
    },
    onTransitionedToDisappeared = {
      visibilityTracker.onDisappeared()
    },
    onDetachedFromWindow = {
      visibilityTracker.stopTracking()
      onViewDetached.invoke()
    }
  )
}
