package io.adn.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ComposeView
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnError
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import standin.StandInServer

/** Shows the loaded interstitial, rewarded and HTML ads one after the other (see [showFullscreenAd]). */
fun showFullscreenAds(activity: Activity, server: StandInServer, print: (String) -> Unit, ads: Map<String, AdnFullscreenAd>) {
    for (name in listOf("interstitial", "rewarded", "html")) {
        showFullscreenAd(activity, server, print, name, ads.getValue(name), File("target/ad-sdk-$name.png"))
    }
}

/**
 * The host's show of a loaded fullscreen ad: show(), a tap on close during the countdown, the
 * countdown run out, a tap on the CTA, then on close, scene after scene until the ad is gone.
 * Prints the listener calls, the web view on screen with the markup it was given (HTML ads), and
 * the trackers that reached the server, and saves the first scene on screen as screenshot.
 */
fun showFullscreenAd(activity: Activity, server: StandInServer, print: (String) -> Unit, name: String, ad: AdnFullscreenAd, screenshot: File) {
    ad.setListener(printingListener(name, print))
    val before = server.requests().size
    ad.show()
    idle(Duration.ofMillis(100))
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val screen = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<ComposeView>().lastOrNull()
        ?: return print("$name: nothing on screen")
    draw(screen)
    tap(screen, screen.width - 25f, 25f)
    print("$name: close tapped during the countdown; still on screen: ${screen.parent != null}")
    // The CTA shows one second after it is first drawn and slides in over the next frames' time.
    Thread.sleep(2000)
    idle(Duration.ofSeconds(5))
    repeat(2) {
        draw(screen)
        Thread.sleep(1000)
    }
    val frame = draw(screen)
    screenshot.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
    print("$name: countdown over; screenshot: ${screenshot.path}")
    for (web in webViews(screen)) {
        print("$name: web view in the ad's screen: ${web.javaClass.simpleName}, ${web.measuredWidth}x${web.measuredHeight}, markup ${Shadow.extract<ShadowWebView>(web).lastLoadDataWithBaseURL?.data}")
    }
    tap(screen, screen.width - 60f, screen.height - 54f)
    for (scene in 1..5) {
        tap(screen, screen.width - 25f, 25f)
        print("$name: close tapped; still on screen: ${screen.parent != null}")
        if (screen.parent == null) break
        draw(screen)
        idle(Duration.ofSeconds(5))
        draw(screen)
    }
    Thread.sleep(500)
    server.requests().drop(before).forEach { print("$name: server got ${it.method()} ${it.path()}${it.query()?.let { q -> "?$q" } ?: ""}") }
}

/** A listener that prints each call under the ad's [name]. */
fun printingListener(name: String, print: (String) -> Unit) = object : AdnFullscreenAdListener {
    override fun onAdLoaded(adInfo: AdnAdInfo) = print("$name: onAdLoaded($adInfo)")
    override fun onAdLoadFailed(error: AdnError) = print("$name: onAdLoadFailed($error)")
    override fun onAdShown(adInfo: AdnAdInfo?) = print("$name: onAdShown($adInfo)")
    override fun onAdImpression(adInfo: AdnAdInfo?) = print("$name: onAdImpression($adInfo)")
    override fun onAdClicked(adInfo: AdnAdInfo?) = print("$name: onAdClicked($adInfo)")
    override fun onAdRewarded(adInfo: AdnAdInfo?) = print("$name: onAdRewarded($adInfo)")
    override fun onAdClosed(adInfo: AdnAdInfo?) = print("$name: onAdClosed($adInfo)")
}

/** The web views in [view]'s tree. */
fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}

fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

fun draw(view: View): Bitmap =
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

fun tap(view: View, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    idle(Duration.ofMillis(100))
}
