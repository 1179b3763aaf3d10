/*
 * Converts an ad's position and size from pixels to whole dp, taking them either from a View's
 * on-screen location or from a Compose layout's bounds within its root. Both functions build the
 * same shape of metrics, and any exception yields an all-default metrics object.
 */
package app.mraid

import android.view.View
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

fun View.fromView(): MraidLayoutMetrics {
    return runCatching {
        val density = this@fromView.resources.displayMetrics.density
        val location = IntArray(2)
        this@fromView.getLocationOnScreen(location)
        // Dividing and then calling toInt truncates toward zero: at density 2.0, a screen x of 301
        // px gives 150 dp and a width of 1081 px gives 540 dp.
        val left = (location[0] / density).toInt()
        val top = (location[1] / density).toInt()
        val width = (this@fromView.width / density).toInt()
        val height = (this@fromView.height / density).toInt()
        // The same rect instance is shared by the root view, current and default ad rects
        val adRect = DpRect(left, top, width, height)

        MraidLayoutMetrics(
            screenDpRect = DpRect(0, 0, width, height),
            rootViewDpRect = adRect,
            currentAdDpRect = adRect,
            defaultAdDpRect = adRect
        )
    }.getOrDefault(MraidLayoutMetrics())
}

fun LayoutCoordinates.fromCoordinates(density: Float): MraidLayoutMetrics {
   return runCatching {
        // These bounds are measured from the Compose root, not the screen, so left and top can
        // differ from what fromView reports for the same ad.
        val bounds = this@fromCoordinates.boundsInRoot()
        val left = (bounds.left / density).toInt()
        val top = (bounds.top / density).toInt()
        val width = (bounds.width / density).toInt()
        val height = (bounds.height / density).toInt()
        val adRect = DpRect(left, top, width, height)
        MraidLayoutMetrics(
            screenDpRect = DpRect(0, 0, width, height),
            rootViewDpRect = adRect,
            currentAdDpRect = adRect,
            defaultAdDpRect = adRect
        )
    }.getOrDefault(MraidLayoutMetrics())
}
