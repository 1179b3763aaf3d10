/*
 * Keeps at most one delayed callback on the main looper and holds it in pending, so that cancel
 * can remove it.
 */
package util

import android.os.Handler
import android.os.Looper

/** One pending timeout on the main thread; starting again replaces it. */
class TimeoutHandler {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    fun start(timeoutMillis: Long, onTimeout: () -> Unit) {
        // Cancelling first keeps only the newest timeout.
        cancel()
        val runnable = Runnable {
            pending = null
            onTimeout()
        }
        pending = runnable
        handler.postDelayed(runnable, timeoutMillis)
    }

    fun cancel() {
        pending?.let(handler::removeCallbacks)
        pending = null
    }
}
