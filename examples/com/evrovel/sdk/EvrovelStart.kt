/*
 * Drives the plugin through the calls a game engine script makes, inside a Robolectric-built
 * activity and against a local server: init, an insights request, then mediation request, response
 * and impression reports. Both callbacks put their values into one blocking queue, and the test
 * reads it in order, so each poll takes exactly one callback. After each report the test waits
 * until the server has recorded a request at the matching path before going on. At the end it
 * prints every request the server got.
 */
package com.evrovel.sdk

import com.lanrafen.aquapark.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.EvrovelService
import standin.StandInServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** Start of the Evrovel plugin: does the game engine scripts' part in the game's activity, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class EvrovelStart : AdapterCallback {
    /**
     * Both callbacks fill this queue from whatever thread the plugin calls them on. start() takes
     * from it with a 10 s timeout.
     */
    private val callbacks = LinkedBlockingQueue<String>()

    override fun IOnReady(optimizationConfig: String) {
        callbacks.add(optimizationConfig)
        println("callback IOnReady($optimizationConfig)")
    }

    override fun IOnInsights(requestId: Int, insightType: Int, insightJson: String?) {
        callbacks.add(insightJson.toString())
        println("callback IOnInsights($requestId, $insightType, $insightJson)")
    }

    @Test
    fun start() {
        EvrovelService.routes(StandInServer()).use { server ->
            EvrovelPlugin.SetOverride(server.baseUrl())
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val plugin = EvrovelPlugin.UnityInit(activity, "aquapark", null, 1, this, "unity", "6.27.0")
            // Waits for the first callback and drops its value. A timeout gives null, and the test
            // goes on anyway.
            callbacks.poll(10, SECONDS)

            plugin.GetInsightsBridge(1, 4, 0)
            // The insights callback's value is JSON text, and its request_id becomes the last
            // argument of the mediation request report.
            val requestId = JSONObject(callbacks.poll(10, SECONDS)).getInt("request_id")
            EvrovelPlugin.OnExternalMediationRequest("max", 2, "interstitial-main", "interstitial-main", 1.0, requestId)
            await(server, "/sdk/mediation/request")
            EvrovelPlugin.OnExternalMediationResponse("max", "interstitial-main", "applovin", 1.8, "exact", 1, "LOADED", "ad_loaded", "interstitial-main", null)
            await(server, "/sdk/mediation/response")
            EvrovelPlugin.OnExternalMediationImpression(false, "max", JSONObject().put("placement", "level_end"), "interstitial-main", "level_end")
            await(server, "/sdk/mediation/impression/max")
            println("GetRetryDelayInSeconds: ${EvrovelPlugin.GetRetryDelayInSeconds(null, "interstitial-main")} s")

            for (request in server.requests()) {
                println("stand-in received ${request.method()} ${request.path()} ${request.body()}")
            }
        }
    }

    /**
     * Polls every 10 ms until a request at path is recorded or 10 s pass. It returns quietly on
     * timeout, so an upload that never came shows only in the printed list.
     */
    private fun await(server: StandInServer, path: String) {
        val end = System.currentTimeMillis() + 10_000
        while (server.requests(path).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
    }
}
