package io.adn.sdk

import belrarex.ServerSetting
import di.AppComponentHolder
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
