/*
 * Counts a duration down on the main thread: resume launches one ticker that waits each step, then
 * subtracts it; pause cancels the ticker; setProgress jumps the remaining time.
 */
package app.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A countdown of durationMs that ticks every intervalMs while resumed; remainingMillis reaches 0
 * when it has run out. It starts paused.
 */
class AdProgress(
    durationMs: Long,
    private val intervalMs: Long,
) {
    private val remaining = MutableStateFlow(maxOf(0L, durationMs))
    val remainingMillis: StateFlow<Long> = remaining.asStateFlow()
    private val scope = CoroutineScope(Dispatchers.Main)
    private var ticker: Job? = null

    fun setProgress(remainingMs: Long) {
        remaining.value = maxOf(0L, remainingMs)
    }

    fun resume() {
        // Skips when a ticker already runs or nothing remains, so repeated resumes never stack
        // tickers.
        if (ticker?.isActive == true || remaining.value == 0L) return
        ticker = scope.launch {
            while (isActive && remaining.value > 0L) {
                // The last step is cut to what remains: 2500 ms at 1000 ms waits 1000, 1000, then
                // 500, ending at 0.
                val step = minOf(intervalMs, remaining.value)
                delay(step)
                remaining.value = maxOf(0L, remaining.value - step)
            }
        }
    }

    fun pause() {
        ticker?.cancel()
        ticker = null
    }

    fun release() = pause()
}
