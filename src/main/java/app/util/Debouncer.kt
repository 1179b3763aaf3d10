package app.util

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Emits each value on [flow] once [delayMillis] have passed without another value of the same key;
 * a newer value replaces a pending one.
 */
class Debouncer<T>(
    private val scope: CoroutineScope,
    private val delayMillis: Long,
    private val keyOf: (T) -> Any,
) {
    private val mutableFlow = MutableSharedFlow<T>(extraBufferCapacity = 16)
    val flow: SharedFlow<T> = mutableFlow
    private val pending = ConcurrentHashMap<Any, Job>()

    fun submit(value: T) {
        val key = keyOf(value)
        pending.remove(key)?.cancel()
        pending[key] = scope.launch {
            delay(delayMillis)
            pending.remove(key)
            mutableFlow.emit(value)
        }
    }
}
