package p.haeg.vungle

import android.util.Log
import java.util.concurrent.CancellationException

/** Runs a block and traces what it throws instead of passing it on, giving null then. */
object TaskRunner {
    fun <R> runSafely(block: () -> R): R? =
        try {
            block()
        } catch (e: Throwable) {
            e.takeNonCancellationTrace()
            null
        }
}

/** Traces this error unless it is a cancellation, the normal end of a coroutine. */
fun Throwable.takeNonCancellationTrace() {
    if (this !is CancellationException) Log.w("TaskRunner", "task failed", this)
}
