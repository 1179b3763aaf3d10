package visibility

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Follows how much of one view shows on screen and reports the visible fraction (0 to 1) each time
 * it changes: before each draw of the view's window, and when the view appears or disappears.
 */
class VisibilityTracker {
    private var view: View? = null
    private var onRatio: ((Float) -> Unit)? = null
    private var appeared = true
    private var lastRatio: Float? = null
    private val visibleRect = Rect()
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        update()
        true
    }

    /** Tracks [view] instead of any view tracked before, reporting its current fraction at once. */
    fun startTracking(view: View, onRatio: (Float) -> Unit) {
        stopTracking()
        this.view = view
        this.onRatio = onRatio
        view.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        update()
    }

    fun onAppeared() {
        appeared = true
        update()
    }

    /** A view that disappeared counts as hidden until it appears again. */
    fun onDisappeared() {
        appeared = false
        update()
    }

    fun stopTracking() {
        view?.viewTreeObserver?.takeIf { it.isAlive }?.removeOnPreDrawListener(preDrawListener)
        view = null
        onRatio = null
        lastRatio = null
    }

    fun destroy() = stopTracking()

    private fun update() {
        val tracked = view ?: return
        val ratio = if (appeared) visibleRatio(tracked) else 0f
        if (ratio == lastRatio) return
        lastRatio = ratio
        onRatio?.invoke(ratio)
    }

    private fun visibleRatio(view: View): Float {
        val area = view.width.toFloat() * view.height
        if (area <= 0f || !view.isShown || !view.getGlobalVisibleRect(visibleRect)) return 0f
        return (visibleRect.width().toFloat() * visibleRect.height() / area).coerceIn(0f, 1f)
    }
}
