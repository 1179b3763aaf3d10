/*
 * Drives EvrovelPlugin under Robolectric against a StandInServer that carries the EvrovelService
 * routes. The host callback only queues what it receives: ready configs go to one blocking queue
 * and insight answers to another, and tests poll both with timeouts. server.requests records every
 * body the plugin posted. The plugin keeps process-wide statics, so every test begins and ends
 * with endProcess, and the base URL override is set before any start. Time is moved with
 * SetDebugTime, and InitTimerTask is run by hand instead of waiting on the real timer.
 */
package com.evrovel.sdk

import android.app.Application
import android.content.Context
import com.lanrafen.aquapark.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.EvrovelService
import standin.StandInServer
import java.util.Timer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class EvrovelPluginTest {
    private val server = EvrovelService.routes(StandInServer())
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val ready = LinkedBlockingQueue<String>()
    private val insights = LinkedBlockingQueue<String>()
    /**
     * Insight answers are flattened to "requestId type json", so tests can split them on the first
     * two spaces.
     */
    private val host = object : AdapterCallback {
        override fun IOnReady(optimizationConfig: String) {
            ready.add(optimizationConfig)
        }

        override fun IOnInsights(requestId: Int, insightType: Int, insightJson: String?) {
            insights.add("$requestId $insightType $insightJson")
        }
    }

    @Before
    fun pointAtStandIn() {
        // A plugin left over from an earlier test is ended first, so the override applies to a
        // fresh start.
        endProcess()
        EvrovelPlugin.SetOverride(server.baseUrl())
    }

    @After
    fun stop() {
        // The plugin is ended before the server closes, so its executor finishes any call in
        // flight while the server can still answer.
        endProcess()
        server.close()
    }

    @Test
    fun initPostsThePayloadAndReadyGetsTheConfig() {
        // A parameter set before start is expected in the init body under "ext".
        EvrovelPlugin.SetExtraParameter("level", "3")
        val plugin = start()

        val config = ready.poll(5, SECONDS)
        val sent = body(server.requests("/sdk/init").single())
        assertEquals("optimized", sent.getString("should_optimize"))
        assertEquals("aquapark", sent.getString("app_id"))
        assertEquals("3", sent.getJSONObject("ext").getString("level"))
        // The nuid is made at start, so the expected config string is built from it.
        val nuid = plugin._state.nuid
        // The config is compared as an exact string, so the order of its fields matters.
        assertEquals(
            "{\"nuid\":\"$nuid\",\"delays\":[2.0,4.0,8.0],\"isSessionOptimized\":true,\"firstResponseTimeoutInterstitialInMs\":3000," +
                "\"firstResponseTimeoutRewardedInMs\":3000,\"globalTrackCooldownInMs\":1000,\"backfillTrackDelayInMs\":-1}",
            config,
        )
        // The init response is stored in prefs under evrovel.initResponsePref; the backoff test
        // depends on it on its second launch.
        assertTrue(prefs().getString("evrovel.initResponsePref", "")!!.contains(nuid))
    }

    @Test
    fun insightForTheRequestedAdTypeReachesTheHost() {
        val plugin = startReady()
        // Request id 7 with type 4; the assertions below expect that type to ask only for
        // floor_price_interstitial.
        plugin.GetInsightsBridge(7, 4, 0)

        // limit = 3 keeps the JSON whole even if it contains spaces.
        val (requestId, type, json) = insights.poll(5, SECONDS).split(" ", limit = 3)
        assertEquals("7 4", "$requestId $type")
        val insight = JSONObject(json)
        assertEquals(1.5, insight.getDouble("floor_price"), 0.0)
        assertEquals(1, insight.getInt("ad_opportunity_id"))
        assertEquals("[\"floor_price_interstitial\"]", body(server.requests("/sdk/insights").single()).getJSONArray("insights").toString())
    }

    @Test
    fun nativeCallerGetsTheParsedInsights() {
        val plugin = startReady()
        val answers = LinkedBlockingQueue<Insights>()
        // Native callers get a parsed Insights object through a lambda rather than through the
        // host callback.
        plugin.GetInsights(8, null) { answers.add(it) }

        val answer = answers.poll(5, SECONDS)
        assertEquals(3.0, answer.floorPrice.floorPrice, 0.0)
        // The rewarded field is expected to be the same object as floorPrice.
        assertSame(answer.floorPrice, answer.rewarded)
    }

    @Test
    fun mediationReportsArriveAtTheirEndpoints() {
        val plugin = startReady()
        plugin.GetInsightsBridge(1, 4, 0)
        // The request_id from the insight answer links the mediation reports that follow to that
        // answer.
        val requestId = JSONObject(insights.poll(5, SECONDS).split(" ", limit = 3)[2]).getInt("request_id")

        // The body is expected to carry both the caller's requested floor of 0.5 and the
        // calculated floor of 1.5 from the insight.
        EvrovelPlugin.OnExternalMediationRequest("max", 2, "inter-1", "inter-1", 0.5, requestId)
        // Each report is sent asynchronously, so await polls until the first request reaches its
        // endpoint.
        val request = body(await("/sdk/mediation/request", 1))
        assertEquals("interstitial", request.getString("ad_type"))
        assertEquals(1.5, request.getDouble("calculated_floor_price"), 0.0)
        assertEquals(0.5, request.getDouble("requested_floor_price"), 0.0)
        assertEquals(plugin._state.nuid, request.getString("nuid"))

        EvrovelPlugin.OnExternalMediationResponse("max", "inter-1", "applovin", 1.8, "exact", 1, "LOADED", "ad_loaded", "inter-1", null)
        val response = body(await("/sdk/mediation/response", 1))
        assertEquals("ad_loaded", response.getString("status"))
        assertEquals(1.8, response.getDouble("revenue"), 0.0)
        assertEquals("inter-1", response.getString("ad_unit_id"))

        EvrovelPlugin.OnExternalMediationImpression(false, "max", JSONObject("{\"placement\":\"level_end\"}"), "inter-1", "level_end")
        val impression = body(await("/sdk/mediation/impression/max", 1))
        assertEquals("level_end", impression.getString("placement"))
        assertEquals(1, impression.getInt("ad_opportunity_id"))

        // true reports a click
        EvrovelPlugin.OnExternalMediationImpressionAsString(true, "max", "{}", "inter-1", "level_end")
        assertEquals("max", body(await("/sdk/mediation/click/max", 1)).getString("mediation_provider"))
    }

    @Test
    fun retryDelayFollowsTheNoFillsThroughTheFloorPriceDelays() {
        startReady()
        EvrovelPlugin.OnExternalMediationRequest("max", 3, "rewarded-1", "rewarded-1", 0.0, 0)
        // Waits for the request report so that the no-fill responses come after it.
        await("/sdk/mediation/request", 1)
        // Each no-fill moves one step along the config's delays [2, 4, 8]. Past the end the delay
        // stays at the last value, so the fourth no-fill still gives 8.
        for ((noFills, delay) in listOf(1 to 2f, 2 to 4f, 3 to 8f, 4 to 8f)) {
            // Negative revenue and null statuses make up a no-fill, which is expected to be sent
            // as "no_fill".
            EvrovelPlugin.OnExternalMediationResponseAsString("max", "rewarded-1", "applovin", -1.0, null, 2, null, null, "rewarded-1", null)
            assertEquals("no_fill", body(await("/sdk/mediation/response", noFills)).getString("status"))
            assertEquals(delay, EvrovelPlugin.GetRetryDelayInSeconds(null, "rewarded-1"), 0f)
        }
    }

    @Test
    fun pauseOverThirtyMinutesStartsANewSession() {
        val plugin = startReady()
        activity.pause().stop()
        // The stop happened at debug time 0, so restarting at 29 minutes is a 29-minute pause,
        // under thirty, and the session stays 0.
        EvrovelPlugin.SetDebugTime(29 * MINUTE)
        activity.restart()
        assertEquals(0, plugin._state.sessionId)

        activity.stop()
        // The second stop is at 29 minutes, so restarting at 60 is a 31-minute pause, which must
        // move the session to 1.
        EvrovelPlugin.SetDebugTime(60 * MINUTE)
        activity.restart()
        assertEquals(1, plugin._state.sessionId)
        // Runs one init tick by hand; the next init body must carry session 1.
        InitTimerTask(plugin).run()
        assertEquals(1, body(await("/sdk/init", 2)).getInt("session_id"))
    }

    @Test
    fun pluginStartedBeforeTheFirstActivityPausesWhenThatActivityStops() {
        // The plugin starts with the application context before the next activity is built, and it
        // must still see that activity stop and restart through its lifecycle callbacks.
        val plugin = startReady(activity.get().application)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.pause().stop()
        EvrovelPlugin.SetDebugTime(60 * MINUTE)
        first.restart()
        assertEquals(1, plugin._state.sessionId)
    }

    @Test
    fun failedInitsRetryWithBackoffThenTheCachedResponseStandsIn() {
        server.route("/sdk/init") { StandInServer.Response.status(500) }
        val plugin = start()
        // Every init fails with 500, so the host is expected to get a fallback config whose only
        // delay is 2.0.
        assertTrue(ready.poll(5, SECONDS).contains("\"delays\":[2.0]"))

        // retries after 5 s, then after 10 s more
        tick(plugin, 3_000, 1)
        tick(plugin, 5_000, 2)
        // The routes are restored before the next retry, so that retry succeeds.
        EvrovelService.routes(server)
        // At 13 s only 8 s have passed since the retry at 5 s, under 10, so there is still no
        // third call.
        tick(plugin, 13_000, 2)
        // At 15 s a full 10 s have passed, so the third call goes out and succeeds.
        tick(plugin, 15_000, 3)
        await { EvrovelPlugin._isValidInitReceived }
        val nuid = plugin._state.nuid

        // On a second launch with init failing again, ready must get the cached response with the
        // same nuid and full delays, after exactly one more init call, 4 in all.
        endProcess()
        server.route("/sdk/init") { StandInServer.Response.status(500) }
        start()
        assertTrue(ready.poll(5, SECONDS).startsWith("{\"nuid\":\"$nuid\",\"delays\":[2.0,4.0,8.0]"))
        assertEquals(4, server.requests("/sdk/init").size)
    }

    @Test
    fun watchdogAnswersTheHostWhenInsightsHang() {
        val plugin = startReady()
        val answer = CountDownLatch(1)
        server.route("/sdk/insights") {
            answer.await(10, SECONDS)
            StandInServer.Response.status(204)
        }
        try {
            plugin.GetInsightsBridge(3, 8, 0)
            // The insights route blocks for up to 10 s. Within 7 s the host must get type 0 and a
            // null JSON while the server still holds the request, as the latch count of 1 shows.
            assertEquals("3 0 null", insights.poll(7, SECONDS))
            assertEquals(1L, answer.count)
        } finally {
            // Releases the blocked handler whether or not the assertions pass.
            answer.countDown()
        }
    }

    @Test
    fun consentRefusedBeforeInitIsKeptForTheNextLaunch() {
        // endProcess resets _hasConsent to true, so a false after the second start can only come
        // from stored state.
        EvrovelPlugin.SetHasUserConsent(false)
        startReady()
        endProcess()
        startReady()
        assertFalse(EvrovelPlugin._hasConsent)
    }

    @Test
    fun revokedConsentClearsTheNuidAndOptsOut() {
        val plugin = startReady()
        assertNotNull(prefs().getString("evrovel.user_id", null))

        // Revoking consent after start clears the nuid in memory and both stored keys.
        EvrovelPlugin.SetHasUserConsent(false)
        assertNull(plugin._state.nuid)
        assertFalse(prefs().contains("evrovel.user_id"))
        assertFalse(prefs().contains("evrovel.initResponsePref"))

        plugin.GetInsightsBridge(1, 2, 0)
        insights.poll(5, SECONDS)
        val sent = body(server.requests("/sdk/insights").single())
        // Later insight requests still go out, but with opt_out set and no nuid.
        assertTrue(sent.getBoolean("opt_out"))
        assertFalse(sent.has("nuid"))
    }

    private fun start(context: Context = activity.get()) = EvrovelPlugin.UnityInit(context, "aquapark", null, 1, host, "unity", "6.27.0")

    /**
     * Waits for the ready callback, so tests act only after init has been answered and the queue
     * is empty.
     */
    private fun startReady(context: Context = activity.get()) = start(context).also { assertNotNull(ready.poll(5, SECONDS)) }

    private fun prefs() = activity.get().getSharedPreferences("Evrovel", Context.MODE_PRIVATE)

    private fun body(request: StandInServer.Request) = JSONObject(request.body())

    /** One tick of the init timer at this debug time; then [count] init calls have come in and none is running. */
    private fun tick(plugin: EvrovelPlugin, time: Long, count: Int) {
        EvrovelPlugin.SetDebugTime(time)
        InitTimerTask(plugin).run()
        await("/sdk/init", count)
        // Waits until no init connection is open, so the next tick cannot overlap a running call.
        await { plugin._initConnection == null }
        // An exact count, not "at least", so an extra retry fails the test.
        assertEquals(count, server.requests("/sdk/init").size)
    }

    private fun await(path: String, count: Int): StandInServer.Request {
        await { server.requests(path).size >= count }
        // count is 1-based: it returns the count-th request seen on that path.
        return server.requests(path)[count - 1]
    }

    private fun await(condition: () -> Boolean) {
        // 5 s budget, polled every 10 ms; a condition that never holds fails the test instead of
        // hanging it.
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * Ends the plugin as its process would end (it has no shutdown of its own): its timer stops, its calls in flight
     * finish, and its statics start over, so that the next start builds a new one.
     */
    private fun endProcess() {
        EvrovelPlugin._instance?.run {
            (EvrovelPlugin::class.java.getDeclaredField("_timer").apply { isAccessible = true }.get(this) as Timer).cancel()
            _insightScheduler.shutdownNow()
            _executor.shutdownNow()
            // Waits for calls in flight to finish before the statics are reset under them.
            _executor.awaitTermination(5, SECONDS)
            (_context as Application).unregisterActivityLifecycleCallbacks(this)
        }
        EvrovelPlugin._instance = null
        EvrovelPlugin._extraParams.clear()
        EvrovelPlugin._adStates.clear()
        // Consent is back to granted and not yet set, as in a new process.
        EvrovelPlugin._hasConsent = true
        EvrovelPlugin._isHasConsentSet = false
        EvrovelPlugin._isValidInitReceived = false
        EvrovelPlugin._isValidInitReceivedInSession = false
        EvrovelPlugin._isInitCallbackDispatched = false
        // Debug time goes back to 0, so later tests measure pauses and retries from zero.
        EvrovelPlugin.SetDebugTime(0)
    }

    private companion object {
        const val MINUTE = 60_000L
    }
}
