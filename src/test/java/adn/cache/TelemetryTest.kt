package adn.cache

import android.app.Activity
import android.app.Application
import android.preference.PreferenceManager
import app.ads.EventBodyBuilder
import app.ads.SessionPayloadBuilder
import app.config.InitConfig
import app.device.AdvertisingIdsDataSource
import app.device.AppInfoDataSource
import app.device.PreferencesDataSource
import app.device.PrivacyDataSource
import app.device.PublisherSignalsDataSource
import app.device.SdkState
import app.reporting.CacheReporter
import app.reporting.NoOpReporter
import app.repository.PendingQueue
import app.telemetry.DiagnosticEventBuilder
import app.telemetry.PublisherSignalsEventFactory
import belrarex.ServerSetting
import common.LogSinkImpl
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remote.RemoteFetcher
import standin.StandInServer
import telemetry.EventFields

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val server = StandInServer().apply {
        route("/v1/") { StandInServer.Response.status(200) }
    }
    private val context: Application = RuntimeEnvironment.getApplication()
    private val fetcher = RemoteFetcher(HttpClient(CIO) { ServerSetting.redirect(this, server.baseUrl()) })
    private val prefs = PreferencesDataSource(context)

    @After
    fun stop() = server.close()

    private fun sessions(timeoutSeconds: Int) =
        SdkSessionTracker(prefs, ConfigDataSourceAdapter(SdkState().apply { config = InitConfig(false, false, true, timeoutSeconds) }))

    /** The JSON arrays the stand-in received at [path], once there are [count] of them. */
    private fun batches(path: String, count: Int): List<JSONArray> {
        val deadline = System.currentTimeMillis() + 5000
        while (server.requests(path).size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return server.requests(path).map { JSONArray(it.body()) }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    @Test
    fun startAndSuccessReachTheUploadWithTheirDurations() {
        val reporter = CacheReporter(DiagnosticEventReporter(fetcher, EventBodyBuilder()), EventFields(), DeviceStatusProvider(context))
        repeat(3) {
            val builder = DiagnosticEventBuilder.AdTokenGenerationEvent()
            reporter.reportStart(builder)
            Thread.sleep(20)
            reporter.reportSuccess(builder)
            Thread.sleep(20)
        }

        val events = batches("/v1/diagnostics", 1).single()
        assertEquals(6, events.length())
        assertEquals(3, events.objects().count { it.getString("name") == "ad_token_generation_start" })
        events.objects().filter { it.getString("name") == "ad_token_generation_success" }
            .forEach { assertTrue(it.getJSONObject("tags").getDouble("duration") >= 0) }
    }

    @Test
    fun aFullSignalsBatchIsSentAndAPartialOneOnFlush() {
        val tracker = sessions(300).apply { start(context) }
        val parser = LogSinkImpl()
        val pipeline = EventPipeline(
            fetcher, SessionPayloadBuilder(AppInfoDataSource(context), tracker, AdvertisingIdsDataSource(context)),
            PrivacyDataSource(prefs), parser, PublisherSignalsEventFactory(CachedPayloadStore(PublisherSignalsDataSource(), parser), tracker),
            NoOpReporter(), PendingQueue(),
        )
        pipeline.onEvent("""{"level": 0}""")
        pipeline.initialize()
        (1..7).forEach { pipeline.onEvent("""{"level": $it}""") }
        val full = batches("/v1/signals", 1).single()
        assertEquals(6, full.length())
        assertEquals(tracker.getSessionCount(), full.getJSONObject(0).getInt("session_count"))

        Thread.sleep(200)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABUSPrivacy_String", "1YYN").commit()
        pipeline.onEvent("""{"level": 8}""")
        val partial = batches("/v1/signals", 2).last()
        assertEquals(2, partial.length())
        val levels = (full.objects() + partial.objects()).map { it.getInt("level") }
        assertEquals((0..7).toList(), levels.sorted())
    }

    @Test
    fun theSessionCountGrowsAfterTheTimeoutAndNotBefore() {
        val tracker = sessions(1)
        tracker.start(context)
        val first = tracker.getSessionCount()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        activity.pause().stop()
        activity.restart().resume()
        assertEquals(first, tracker.getSessionCount())

        activity.pause().stop()
        Thread.sleep(1100)
        activity.restart()
        assertEquals(first + 1, tracker.getSessionCount())
        assertEquals(1, tracker.getAppOpenCount())
    }
}
