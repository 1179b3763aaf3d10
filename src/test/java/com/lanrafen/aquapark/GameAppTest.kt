/*
 * Checks the game app's launch and broadcast handling under Robolectric. The first test times the
 * splash overlay that MainActivity adds inside its UnityPlayer view. The second sends the install
 * referrer broadcast and reads the log to see which receivers handled it, and in what order.
 */
package com.lanrafen.aquapark

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameAppTest {
    @Test
    fun launchShowsUnityViewThenSplashWithLogoAfter300ms() {
        // Taken before setup, so the 300 ms can be counted from about when the view is attached.
        val created = SystemClock.uptimeMillis()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val player = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as UnityPlayer

        // The splash is posted on the player view, so its 300 ms run from the view's attach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 299 - SystemClock.uptimeMillis()))
        assertNull(player.findViewWithTag<View>("splash"))

        // 100 ms more passes the mark. The splash must hold the logo image first and the version
        // text second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val splash = player.findViewWithTag<ViewGroup>("splash")
        assertNotNull((splash.getChildAt(0) as ImageView).drawable)
        assertEquals("4.2.0", (splash.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun referrerBroadcastReachesTenjinThenAdjust() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(
            Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
                .putExtra("referrer", "utm_source=store")
        )
        // The broadcast is delivered on the main looper, so it must be idled before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val order = ShadowLog.getLogs().filter { it.msg == "referrer utm_source=store" }.map { it.tag }
        // The order of the log tags shows that the first receiver handled the referrer before the
        // second.
        assertEquals(listOf("Tenjin", "Adjust"), order)
    }
}
