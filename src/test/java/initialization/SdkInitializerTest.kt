/*
 * Checks SdkInitializer against a StandInServer that answers /v1/init. Before each test,
 * useStandIn points the SDK at the server and forgets any component built earlier. The server
 * records each request body, and initialize runs inside runBlocking and returns a status.
 */
package initialization

import android.preference.PreferenceManager
import belrarex.SharedComponents
import com.lanrafen.aquapark.MainActivity
import di.AppComponentHolder
import io.adn.sdk.publisher.AdnInitializationStatus.Failure
import io.adn.sdk.publisher.AdnInitializationStatus.Success
import io.adn.sdk.useStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SdkInitializerTest {
    private val server = StandInServer()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Before
    fun pointAtStandIn() = useStandIn(server)

    @After
    fun stop() = server.close()

    @Test
    fun initStoresTheRemoteConfigAndASecondInitReusesTheComponent() = runBlocking {
        server.serve("/v1/init", "application/json", """{"session_timeout_seconds": 60, "debug_mode": true}""".toByteArray())

        assertEquals(Success, SdkInitializer(activity).initialize())
        val component = AppComponentHolder.get()
        // The 60 s session timeout must reach both the config fetcher's cache and the tracking
        // component.
        assertEquals(60, component.configFetcher.getCachedConfig()!!.sessionTimeoutSeconds)
        assertEquals(60, SharedComponents.getTracking().config.sessionTimeoutSeconds)

        // A second init fetches the config again (two requests in all) but keeps the same
        // component.
        assertEquals(Success, SdkInitializer(activity).initialize())
        assertSame(component, AppComponentHolder.get())
        assertEquals(2, server.requests("/v1/init").size)
    }

    @Test
    fun theConfigRequestCarriesTheDeviceModelOnlyWhereGdprDoesNotApply() = runBlocking {
        server.serve("/v1/init", "application/json", "{}".toByteArray())
        SdkInitializer(activity).initialize()
        // commit writes synchronously, so the next initialize reads gdprApplies as 1.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("IABTCF_gdprApplies", 1).commit()
        SdkInitializer(activity).initialize()

        // Only the first request, made before GDPR applied, carries the model.
        assertEquals(listOf(true, false), server.requests("/v1/init").map { JSONObject(it.body()).has("model") })
    }

    @Test
    fun aFailingOrUnreachableConfigServerGivesTheFailureStatus() = runBlocking {
        server.route("/v1/init") { StandInServer.Response.status(500) }
        assertEquals(Failure, SdkInitializer(activity).initialize())

        // With the server closed, a connection failure must also give Failure rather than an
        // exception.
        server.close()
        assertEquals(Failure, SdkInitializer(activity).initialize())
    }
}
