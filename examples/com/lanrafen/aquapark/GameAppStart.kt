/*
 * Finds the launcher activity from the app's manifest, builds it through Robolectric's full
 * lifecycle and, after 300 ms of main-looper time, looks for a view tagged "splash" in the content
 * view's first child. If the splash is there, it reports whether the splash's first ImageView has
 * a drawable and prints the text of its first TextView. It then draws the whole window into a PNG
 * under target/, and native graphics mode is what gives that bitmap real pixels.
 */
package com.lanrafen.aquapark

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Start of the game app: launches the manifest's launcher activity as Android would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameAppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // This is null only when the package declares no launcher activity, and the !! then fails
        // the test.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val player = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        println("launched ${type.simpleName}; content view: ${player.javaClass.name}")

        // Advances the main looper's clock by 300 ms and runs the work that falls due, so a splash
        // posted with a delay of up to 300 ms is present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val splash = player.findViewWithTag<ViewGroup>("splash")
        if (splash == null) {
            println("splash not shown")
            return
        }
        val logo = (0 until splash.childCount).map { splash.getChildAt(it) }.filterIsInstance<ImageView>().firstOrNull()
        // first() throws if the splash holds no TextView, while a splash without an ImageView only
        // prints false.
        val version = (0 until splash.childCount).map { splash.getChildAt(it) }.filterIsInstance<TextView>().first()
        println("splash shown after 300 ms; logo loaded: ${logo?.drawable != null}; version: ${version.text}")

        val root: View = activity.window.decorView
        // createBitmap rejects a zero width or height, so this relies on setup() having laid out
        // the window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/game-app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
