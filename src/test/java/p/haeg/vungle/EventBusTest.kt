/*
 * Tests EventBus running on Dispatchers.Default. Subscribers are keyed by EventType instances,
 * post delivers asynchronously and then runs an optional callback, and syncEventProcessing runs
 * its callback once pending deliveries of the given types are done. Latches keep each test waiting
 * on the background threads, with timeouts.
 */
package p.haeg.vungle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private val bus = EventBus(CoroutineScope(Dispatchers.Default))
    /**
     * Two separate instances, so events are routed by which instance is posted.
     */
    private val loaded = EventType()
    private val clicked = EventType()

    @Test
    fun postReachesEachSubscriberOfItsEventThenTheCallback() {
        // Synchronized because subscribers may run on different Default threads.
        val seen = Collections.synchronizedList(mutableListOf<String>())
        val done = CountDownLatch(1)
        bus.subscribe<String>(loaded) { seen += "first $it" }
        bus.subscribe<String>(loaded) { seen += "second $it" }
        bus.subscribe<String>(clicked) { seen += "clicked $it" }

        bus.post(loaded, "ad") { seen += "done"; done.countDown() }

        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The order of the two subscribers is not checked. Both must run before the callback, and
        // the clicked subscriber must not run.
        assertEquals(setOf("first ad", "second ad"), seen.dropLast(1).toSet())
        assertEquals("done", seen.last())
    }

    @Test
    fun unsubscribedCallbackGetsNothing() {
        val seen = Collections.synchronizedList(mutableListOf<Any?>())
        val done = CountDownLatch(1)
        val subscription = EventSubscription<Any?>(loaded) { seen += it }
        bus.subscribe(subscription)
        // Unsubscribes with the same subscription object that was added.
        bus.unsubscribe(subscription)

        bus.post(loaded, "ad") { done.countDown() }

        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(emptyList<Any?>(), seen)
    }

    @Test
    fun syncEventProcessingWaitsForPendingDeliveries() {
        val started = CountDownLatch(1)
        val gate = CountDownLatch(1)
        val synced = CountDownLatch(1)
        // The subscriber blocks on gate, which keeps a delivery pending.
        bus.subscribe<Any?>(loaded) { started.countDown(); gate.await() }
        bus.post(loaded, null)
        assertTrue(started.await(5, TimeUnit.SECONDS))

        bus.syncEventProcessing(arrayOf(loaded)) { synced.countDown() }

        // While that delivery is blocked, the sync callback must not run within 200 ms.
        assertFalse(synced.await(200, TimeUnit.MILLISECONDS))
        gate.countDown()
        assertTrue(synced.await(5, TimeUnit.SECONDS))
    }
}
