/*
 * Runs the ad SDK's init in a Robolectric activity against a local server that answers /v1/init
 * with a fixed remote config. It then chains the load, show, native and data steps in that order.
 * The server's base URL reaches the SDK through a system property that is set before the activity
 * and the initializer are created. The web view shadow in @Config finishes page loads, and every
 * request the server saw before the data step is printed.
 */
package io.adn.sdk

import belrarex.ServerSetting
import com.lanrafen.aquapark.MainActivity
import di.AppComponentHolder
import initialization.SdkInitializer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Start of the ad SDK: does the mediation layer's part in the game's activity against the
 * stand-in ad servers. The other areas' steps (examples/io/adn/sdk/<Area>Steps.kt) follow the init.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageFinishingWebView::class])
class AdSdkStart {
    @Test
    fun start() {
        StandInServer().use { server ->
            server.serve("/v1/init", "application/json", REMOTE_CONFIG.toByteArray())
            System.setProperty(ServerSetting.PROPERTY, server.baseUrl())
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

            // initialize() is a suspend call, and runBlocking holds the test thread until it
            // returns its status.
            val status = runBlocking { SdkInitializer(activity).initialize() }
            println("SdkInitializer.initialize(): $status")
            println("remote config received: ${AppComponentHolder.get().configFetcher.getCachedConfig()}")
            // The show step takes the returned map, keyed by ad name, so the loads must come
            // first.
            val ads = loadFullscreenAds(activity, server, ::println)
            showFullscreenAds(activity, server, ::println, ads)
            showNativeAd(activity, server, ::println)

            for (request in server.requests()) {
                println("stand-in received ${request.method()} ${request.path()} ${request.body()}")
            }
            dataSteps(activity, server, ::println)
        }
    }

    private companion object {
        /**
         * The server sends this raw string byte for byte as the /v1/init body.
         */
        const val REMOTE_CONFIG = """{"debug_mode": false, "boot_time_enabled": true, "session_timeout_seconds": 600}"""
    }
}
