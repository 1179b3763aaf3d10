/*
 * First gets bid tokens for two placements and prints each token's decoded contents. Then, with
 * debug logging on, it fetches three native tokens and sends six publisher-signal events, and
 * reads back the JSON arrays the server got at /v1/diagnostics and /v1/signals. bidToken blocks on
 * a queue that the SDK's callback fills. readToken accepts both the plain-JSON and the encoded
 * token form. received waits for uploads to settle before parsing. Session figures are read from
 * the session repository at the end.
 */
package io.adn.sdk

import android.app.Activity
import belrarex.BidTokenRequestFactory
import belrarex.TrackingDefaults
import di.AppComponentHolder
import initialization.SdkInitializer
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnError
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.GZIPInputStream
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import standin.StandInServer

/**
 * The data step of the ad SDK start: bid tokens for two placements with what each carries, then
 * one run with debugging on that prints the diagnostic batches, publisher-signals events and
 * session numbers the stand-in received.
 */
fun dataSteps(activity: Activity, server: StandInServer, print: (String) -> Unit) {
    // Routes /v1/ to a bare 200 status so the uploads made in this step get a success answer.
    server.route("/v1/") { StandInServer.Response.status(200) }
    val sdkInitializer = SdkInitializer(activity)
    for (placement in listOf(AdnAdPlacement.INTERSTITIAL, AdnAdPlacement.REWARDED)) {
        val token = bidToken(placement, sdkInitializer)
        // Prints only the first 48 characters and the full length, since tokens are long.
        print("bid token for ${placement.value}: ${token.take(48)}... (${token.length} chars)")
        print("  carries: ${readToken(token)}")
    }

    // Debug logging is on only around the diagnostics and signals part. The finally block turns it
    // off even when a wait or a parse throws.
    Logger.debugEnabled = true
    try {
        repeat(3) { bidToken(AdnAdPlacement.NATIVE, sdkInitializer) }
        val signals = TrackingDefaults.getSettings(true)
        listOf("level_start", "level_end", "purchase", "level_start", "level_end", "ad_watched")
            .forEachIndexed { i, name -> signals.onEvent("""{"event": "$name", "level": ${i / 2 + 1}}""") }
        received(server, "/v1/diagnostics").forEach { batch ->
            print("diagnostic batch of ${batch.length()}:")
            objects(batch).forEach {
                print("  ${it.getString("name")} placement=${it.optString("ad_placement")} duration=${it.getJSONObject("tags").opt("duration")}")
            }
        }
        received(server, "/v1/signals").forEach { batch ->
            print("signals batch of ${batch.length()}:")
            objects(batch).forEach {
                print("  ${it.getString("event")} level=${it.getInt("level")} session ${it.getString("session_id").take(8)} " +
                    "count=${it.getInt("session_count")} app opens=${it.getInt("app_open_count")} installed ${it.getString("install_date")}")
            }
        }
    } finally {
        Logger.debugEnabled = false
    }
    val sessions = AppComponentHolder.get().sessionRepository
    print("sessions: ${sessions.getSessionCount()}, app opens: ${sessions.getAppOpenCount()}, session age ${sessions.getSessionAgeSeconds()} s")
}

private fun bidToken(placement: AdnAdPlacement, sdkInitializer: SdkInitializer): String {
    val result = LinkedBlockingQueue<Any>()
    val callback = object : AdnBidTokenCallback {
        override fun onComplete(bidToken: String) {
            result.add(bidToken)
        }

        override fun onComplete(error: AdnError) {
            result.add(error)
        }
    }
    BidTokenRequestFactory.createBidTokenRequest(placement, callback, sdkInitializer).fetchBidToken()
    // The queue holds whichever callback came. A String is the token, while an AdnError, or null
    // after a 10 s timeout, fails through error().
    return when (val answer = result.poll(10, SECONDS)) {
        is String -> answer
        else -> error("no bid token for ${placement.value}: $answer")
    }
}

/** A token is URL-safe Base64 of an 8-byte nonce and the gzipped JSON (readable JSON in debug mode). */
private fun readToken(token: String): JSONObject {
    // Text starting with "{" is parsed as JSON directly, without Base64 or gzip.
    if (token.startsWith("{")) return JSONObject(token)
    val bytes = Base64.getUrlDecoder().decode(token)
    // Skips the first 8 decoded bytes, gunzips the rest and reads the result as UTF-8 JSON text.
    return JSONObject(GZIPInputStream(bytes.inputStream(8, bytes.size - 8)).readBytes().decodeToString())
}

/** The JSON arrays posted to [path], once the uploads have settled. */
private fun received(server: StandInServer, path: String): List<JSONArray> {
    // Waits up to 5 s for the first post, then 200 ms more so the later batches of the same burst
    // are recorded too. Every recorded body must parse as a JSON array.
    val deadline = System.currentTimeMillis() + 5000
    while (server.requests(path).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    Thread.sleep(200)
    return server.requests(path).map { JSONArray(it.body()) }
}

/**
 * Throws if any element of the array is not a JSON object.
 */
private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }
