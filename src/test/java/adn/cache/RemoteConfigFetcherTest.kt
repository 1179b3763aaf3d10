package adn.cache

import android.app.Application
import app.device.AdvertisingIdsDataSource
import belrarex.ServerSetting
import app.device.AppInfoDataSource
import app.device.DeviceInfo
import app.device.PreferencesDataSource
import app.device.PrivacyDataSource
import app.device.RemoteConfigStore
import core.Timer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remote.RemoteException
import remote.RemoteFetcher
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class RemoteConfigFetcherTest {
    private val server = StandInServer()
    private val context: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesDataSource(context)
    private val store = RemoteConfigStore(prefs, util.BooleanToInt.json())
    private val privacy = PrivacyDataSource(prefs)
    private val fetcher = RemoteConfigFetcher(
        RemoteFetcher(HttpClient(CIO) { ServerSetting.redirect(this, server.baseUrl()) }), store, AppInfoDataSource(context), DeviceInfo(context),
        AdvertisingIdsDataSource(context), object : Timer { override fun getConsentState() = privacy.getConsentState() },
    )

    @After
    fun stop() = server.close()

    @Test
    fun fetchedConfigIsStoredAndAFailureKeepsNothing() = runBlocking {
        server.route("/v1/init") { StandInServer.Response.status(500) }
        val failure = runCatching { fetcher.fetchConfig() }.exceptionOrNull()
        assertTrue(failure is RemoteException)
        assertNull(fetcher.getCachedConfig())

        server.serve("/v1/init", "application/json", """{"session_timeout_seconds": 60, "debug_mode": true}""".toByteArray())
        fetcher.fetchConfig()
        val config = fetcher.getCachedConfig()!!
        assertEquals(60, config.sessionTimeoutSeconds)
        assertTrue(config.isDebugMode())
        assertEquals("android", JSONObject(server.requests("/v1/init").last().body()).getString("os"))
    }
}
