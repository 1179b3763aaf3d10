/*
 * Checks under Robolectric what the SDK uploads to a StandInServer. It covers diagnostic events
 * for bid token generation, batched signal events, and how the session count reacts to the
 * configured session timeout. Every path under /v1/ answers 200. init serves a config for each
 * test before running the initializer, and batches polls the server until enough JSON array bodies
 * have arrived.
 */
package adn.cache

import android.app.Activity
import android.preference.PreferenceManager
import belrarex.BidTokenRequestFactory
import belrarex.TrackingDefaults
import di.AppComponentHolder
import initialization.SdkInitializer
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnError
import io.adn.sdk.useStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val server = StandInServer().apply { route("/v1/") { StandInServer.Response.status(200) } }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup()
    private val sdkInitializer = SdkInitializer(activity.get())

    @Before
    fun pointAtStandIn() = useStandIn(server)

    @After
    fun stop() {
        // Resets the debug flag that one test turns on, since Logger is shared across tests.
        Logger.debugEnabled = false
        server.close()
    }

    private fun init(config: String) {
        server.serve("/v1/init", "application/json", config.toByteArray())
        // runBlocking makes initialization finish before the test continues.
        runBlocking { sdkInitializer.initialize() }
    }

    /** The JSON arrays the stand-in received at [path], once there are [count] of them. */
    private fun batches(path: String, count: Int): List<JSONArray> {
        // Polls every 10 ms for up to 5 s. On timeout it returns whatever has arrived, so the
        // count assertion fails rather than the test hanging.
        val deadline = System.currentTimeMillis() + 5000
        while (server.requests(path).size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return server.requests(path).map { JSONArray(it.body()) }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    @Test
    fun startAndSuccessReachTheUploadWithTheirDurations() {
        init("{}")
        Logger.debugEnabled = true
        val tokens = LinkedBlockingQueue<String>()
        val callback = object : AdnBidTokenCallback {
            override fun onComplete(bidToken: String) {
                tokens.add(bidToken)
            }

            override fun onComplete(error: AdnError) = Unit
        }
        // Three fetches in turn, each waiting up to 10 s for its token, should give three start
        // and three success events.
        repeat(3) {
            BidTokenRequestFactory.createBidTokenRequest(AdnAdPlacement.REWARDED, callback, sdkInitializer).fetchBidToken()
            assertNotNull(tokens.poll(10, SECONDS))
        }

        // single() requires that all these events arrive in one diagnostics batch.
        val events = batches("/v1/diagnostics", 1).single().objects()
        assertEquals(3, events.count { it.getString("name") == "ad_token_generation_start" })
        val successes = events.filter { it.getString("name") == "ad_token_generation_success" }
        assertEquals(3, successes.size)
        successes.forEach {
            // duration is read from tags and may be zero; the placement is a top-level field.
            assertTrue(it.getJSONObject("tags").getDouble("duration") >= 0)
            assertEquals("rewarded", it.getString("ad_placement"))
        }
    }

    @Test
    fun aFullSignalsBatchIsSentAndAPartialOneOnFlush() {
        init("{}")
        val signals = TrackingDefaults.getSettings(true)
        (0..7).forEach { signals.onEvent("""{"level": $it}""") }
        val full = batches("/v1/signals", 1).single()
        // The first batch is full at six events, so two of the eight levels 0 to 7 are left
        // pending.
        assertEquals(6, full.length())
        assertEquals(AppComponentHolder.get().sessionRepository.getSessionCount(), full.getJSONObject(0).getInt("session_count"))

        Thread.sleep(500) // the last two events are parsed and batched on the pipeline's scope
        PreferenceManager.getDefaultSharedPreferences(activity.get()).edit().putString("IABUSPrivacy_String", "1YYN").commit()
        signals.onEvent("""{"level": 8}""")
        val partial = batches("/v1/signals", 2).last()
        assertEquals(2, partial.length())
        // Together the two batches hold exactly levels 0 to 7, so level 8 is in neither batch.
        assertEquals((0..7).toList(), (full.objects() + partial.objects()).map { it.getInt("level") }.sorted())
    }

    @Test
    fun theSessionCountGrowsAfterTheTimeoutAndNotBefore() {
        // A 1 s session timeout, so the test can cross it with a short sleep.
        init("""{"session_timeout_seconds": 1}""")
        val sessions = AppComponentHolder.get().sessionRepository
        val first = sessions.getSessionCount()

        // Going to the background and returning at once stays inside the timeout, so the count is
        // unchanged.
        activity.pause().stop()
        activity.restart().resume()
        assertEquals(first, sessions.getSessionCount())

        activity.pause().stop()
        // 1.1 s in the background is longer than the 1 s timeout, so the restart begins a new
        // session and the count rises by exactly one.
        Thread.sleep(1100)
        activity.restart()
        assertEquals(first + 1, sessions.getSessionCount())
    }
}
