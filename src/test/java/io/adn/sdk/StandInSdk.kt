package io.adn.sdk

import android.os.Looper
import belrarex.ServerSetting
import di.AppComponentHolder
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Test code only: points the SDK at [server] and forgets the component that an earlier test built
 * (Robolectric keeps static state between tests), so the next init builds one for this test's
 * app against this server.
 */
fun useStandIn(server: StandInServer) {
    System.setProperty(ServerSetting.PROPERTY, server.baseUrl())
    AppComponentHolder::class.java.getDeclaredField("component").apply { isAccessible = true }.set(AppComponentHolder, null)
}

/** Test code only: runs the main looper until [done] (at most 10 s), without moving its clock. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
