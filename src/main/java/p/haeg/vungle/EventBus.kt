/*
 * Dispatches events to subscribed callbacks on a coroutine scope. Subscribe and unsubscribe keep a
 * per-event set of callbacks under one lock. Each post launches a coroutine that starts one async
 * task per callback and calls a completion callback once they all finish. Every started task is
 * also recorded in a per-event pending list and removed when it completes, so syncEventProcessing
 * can wait for in-flight work and clear can cancel it. Exceptions from callbacks go to
 * takeNonCancellationTrace instead of being rethrown, while CancellationException propagates.
 */
package p.haeg.vungle

import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class EventBus (
    private val scope: CoroutineScope
) {

    private val lock = ReentrantLock()
    /**
     * Values are concurrent key sets, so registering the same callback instance twice keeps one
     * entry.
     */
    private val subscribers = ConcurrentHashMap<EventType, MutableSet<(Any?) -> Unit>>()
    /**
     * These are jobs of dispatch tasks still running. TaskCompletionRemover drops each job when it
     * finishes.
     */
    private val pendingTasks = ConcurrentHashMap<EventType, MutableList<Job>>()

    fun <T> unsubscribe(event: EventType, callback: ((T) -> Unit)?) {
        if (callback == null) return
        lock.withLock {
            // Removal matches the stored object, which is the same instance cast, so the caller
            // must pass the original callback.
            subscribers[event]?.remove(callback)
        }
    }


    fun clear() {
        TaskRunner.runSafely {
            lock.withLock {
                clearSubscribers()
                cancelPendingTasks()
            }
        }
    }

    fun <T> subscribe(event: EventType, callback: (T) -> Unit) {
        lock.withLock {
            // The wrapper only casts the callback. When runSafely yields null, nothing is
            // registered.
            TaskRunner.runSafely(CallbackWrapper(callback))?.run {
                subscribers.getOrPut(event) { ConcurrentHashMap.newKeySet() }.add(this)
            }
        }
    }

    private class CallbackWrapper<T>(private val callback: (T) -> Unit)  : () -> ((Any?) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        override fun invoke() = callback as (Any?) -> Unit
    }


    fun unsubscribe(data: EventSubscription<*>?) {
        data?.run {
            unsubscribe(event(), callback())
            // The subscription is released after its callback is removed.
            release()
        }
    }

    /**
     * This takes no lock itself; clear() calls it while holding the lock.
     */
    fun clearSubscribers() {
        subscribers.forEach {
            it.value.clear()
        }
        subscribers.clear()
    }

    fun unsubscribeAll(data: List<EventSubscription<*>>) {
        for (subscriber in data) {
            subscriber.run {
                unsubscribe(event(), callback())
                release()
            }
        }
    }
    fun subscribe(data: EventSubscription<*>?) {
        data?.run {
            callback()?.let {
                subscribe(event(),it)
            }
        }
    }

    fun post(event: EventType, data: Any?) = post(event, data, EmptyCallback)


    fun post(event: EventType, data: Any?, callback: () -> Unit) {
        scope.launch {
            // This returns early if the scope was cancelled before the coroutine ran.
            ensureActive()
            postInternal(this, event, data, callback)
        }
    }

    // Runs every subscriber of the event asynchronously and calls the callback once all of them have finished.
    private suspend fun postInternal(scope: CoroutineScope, event: EventType, data: Any?, callback: (() -> Unit)) {
        val asyncTasks = LinkedList<Deferred<Unit>>()
        lock.withLock {
            // toList snapshots the set, so subscribing during dispatch doesn't affect this post. A
            // missing or empty set takes the elvis branch, calls the callback at once and skips
            // addTasks.
            subscribers[event]?.takeIf { it.isNotEmpty() }?.toList()?.forEach {
                createAsyncAndAddSafelyInList(scope, it, data, asyncTasks)
            } ?: run {
                scope.ensureActive()
                // withLock is inline, so this returns from postInternal and releases the lock.
                return callback()
            }
            addTasks(event, asyncTasks)
        }
        scope.ensureActive()
        // The list can still be empty if every async creation threw.
        if (asyncTasks.isEmpty()) callback()
        else {
            // invokeSafely swallows ordinary errors, so awaitAll fails only on cancellation.
            asyncTasks.awaitAll()
            scope.ensureActive()
            callback()
        }
    }

    private fun createAsyncAndAddSafelyInList(scope: CoroutineScope, callback: ((Any?) -> Unit), data: Any?, asyncTasks: MutableList<Deferred<Unit>>) {
        try {
            scope.async {
                ensureActive()
                invokeSafely(callback, data)
            }.run(asyncTasks::add)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            e.takeNonCancellationTrace()
        }
    }

    private fun addTasks(event: EventType, asyncTasks: List<Deferred<Unit>>) {
        // The list is synchronized because completion handlers remove jobs from other threads.
        val taskList = pendingTasks.getOrPut(event) { Collections.synchronizedList(LinkedList()) }
        for (task in asyncTasks) {
            taskList.add(task.job)
            // If the task has already completed, the handler runs immediately, so the job never
            // lingers.
            task.invokeOnCompletion(TaskCompletionRemover(taskList, task))
        }
    }

    private class TaskCompletionRemover(
        private val tasks: MutableList<Job>,
        private val task: Deferred<Unit>
    ) : (Throwable?) -> Unit {
        override fun invoke(e: Throwable?) {
            tasks.remove(task.job)
        }
    }


    private fun invokeSafely(eventFunc: (Any?) -> Unit, data: Any?) {
        try {
            eventFunc(data)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            e.takeNonCancellationTrace()
        }
    }

    // Waits until the pending tasks of all given events have finished, then calls the callback.
    fun syncEventProcessing(events: Array<EventType>, callback: (() -> Unit)) {
        if (events.isEmpty()) {
            // With no events, the callback runs synchronously on the caller's thread. Otherwise it
            // runs inside a launched coroutine.
            return callback()
        }
        scope.launch {
            ensureActive()
            val asyncTasks = LinkedList<Job>()
            lock.withLock {
                for (event in events) {
                    val tasks = pendingTasks[event]
                    if (tasks != null) {
                        // Only jobs pending now are copied; tasks posted later are not awaited.
                        asyncTasks += tasks
                    }
                }
            }
            ensureActive()
            if (asyncTasks.isEmpty()) callback()
            else {
                // joinAll returns normally even when joined jobs were cancelled.
                asyncTasks.joinAll()
                callback()
            }
        }
    }

    fun clearEvent(event: EventType) {
        lock.withLock {
            // Pending tasks and the map key stay in place.
            subscribers[event]?.clear()
        }
    }

    fun cancelPendingTasks() {
        // Like clearSubscribers, this is unlocked; clear() provides the lock.
        for ((_, tasks) in pendingTasks) {
            // A copy is walked, because completion handlers remove jobs from the list meanwhile.
            for (task in tasks.toTypedArray()) {
                task.cancel()
            }
            tasks.clear()
        }
        pendingTasks.clear()
    }

    /**
     * This is the completion callback used by the two-argument post.
     */
    private object EmptyCallback : () -> Unit {
        fun doNothing() {}
        override operator fun invoke() = doNothing()
    }

    fun subscribeAll(data: List<EventSubscription<*>>) {
        for (subscriber in data) {
            subscriber.run {
                // Entries whose callback is null are skipped.
                callback()?.let {
                    subscribe(event(), it)
                }
            }
        }
    }
}
