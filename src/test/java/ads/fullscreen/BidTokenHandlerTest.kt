/*
 * Drives BidTokenRequestFactory's token fetch in a Robolectric activity, with the default shared
 * preferences and an SDK init call answered by a StandInServer. Each fetch reports through the
 * callback into a blocking queue, so a test reads one result per fetch (a token string or an
 * AdnError) and can check that no second result follows. Tokens are unpacked by decode, and their
 * JSON fields are compared with device and stored consent values.
 */
package ads.fullscreen

import android.os.Build
import android.preference.PreferenceManager
import belrarex.BidTokenRequestFactory
import com.lanrafen.aquapark.MainActivity
import initialization.SdkInitializer
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnError
import io.adn.sdk.useStandIn
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class BidTokenHandlerTest {
    private val server = StandInServer()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    private val sdkInitializer = SdkInitializer(activity)
    /**
     * Typed Any so a single queue can hold both callback outcomes; callers cast the result to
     * String or AdnError.
     */
    private val results = LinkedBlockingQueue<Any>()
    private val callback = object : AdnBidTokenCallback {
        override fun onComplete(bidToken: String) {
            results.add(bidToken)
        }

        override fun onComplete(error: AdnError) {
            results.add(error)
        }
    }

    @Before
    fun pointAtStandIn() {
        useStandIn(server)
        // Answers init with debug_mode false. The init-failure test replaces this with a 500
        // route.
        server.serve("/v1/init", "application/json", """{"debug_mode": false}""".toByteArray())
    }

    @After
    fun stop() = server.close()

    private fun fetch(placement: AdnAdPlacement = AdnAdPlacement.INTERSTITIAL): Any? {
        BidTokenRequestFactory.createBidTokenRequest(placement, callback, sdkInitializer).fetchBidToken()
        // poll gives null after 10 seconds, so a fetch that never calls back fails at the caller's
        // cast instead of hanging.
        return results.poll(10, SECONDS)
    }

    /** Test code only: a token is URL-safe Base64 of an 8-byte nonce and the gzipped JSON. */
    private fun decode(token: String): JSONObject {
        val bytes = Base64.getUrlDecoder().decode(token)
        // The gzip stream starts after the 8-byte nonce and runs to the end. For example, a token
        // that decodes to 40 bytes gives a 32-byte stream.
        return JSONObject(GZIPInputStream(bytes.inputStream(8, bytes.size - 8)).readBytes().decodeToString())
    }

    @Test
    fun theTokenCarriesTheDeviceAndConsentFields() {
        // commit writes synchronously, so the value is stored before the fetch reads preferences.
        prefs.edit().putString("IABUSPrivacy_String", "1YYN").commit()

        val token = decode(fetch() as String)
        assertEquals(Build.MODEL, token.getString("device_model"))
        assertEquals(Build.MANUFACTURER, token.getString("device_manufacturer"))
        assertEquals("portrait", token.getString("orientation"))
        assertEquals(1, token.getInt("do_not_sell"))
        assertEquals(1, token.getInt("ads_consent_given"))
        // This test makes a single fetch, and it carries index 1.
        assertEquals(1, token.getInt("token_index"))
    }

    @Test
    fun anInitFailureGivesTheSdkInitError() {
        server.route("/v1/init") { StandInServer.Response.status(500) }
        // A 500 from init ends the fetch with the AdnError named sdk_init_error.
        assertEquals("sdk_init_error", (fetch() as AdnError).name)
    }

    @Test
    fun aThrowingFetchGivesAMappedErrorOnce() {
        // With no US Privacy value stored, the first fetch yields a token. That shows the later
        // failure comes only from storing the value as an Int.
        assertEquals(String::class, fetch()!!::class)
        // A consent tool that stored the US Privacy string as a number: reading it throws.
        prefs.edit().putInt("IABUSPrivacy_String", 1).commit()

        assertEquals("unknown_error", (fetch() as AdnError).name)
        // No second result arrives within 300 ms, so the thrown failure is reported once.
        assertNull(results.poll(300, MILLISECONDS))
    }
}
