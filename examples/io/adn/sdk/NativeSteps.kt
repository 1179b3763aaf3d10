/*
 * Routes the bid endpoint to native markup and serves the icon, privacy image and video. It then
 * loads a native ad through the SDK's activity ad view, with a launcher that handles deeplinks and
 * in-app browsers. It polls until a renderer exists and puts the media and privacy views into a
 * fresh content layout. It then drives them with looper time, drawn frames, taps, and the
 * callbacks the ad left in HostInteractionHandler. After destroy() it draws again and counts new
 * requests, then prints every request made since the step began.
 */
package io.adn.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import belrarex.AdViewFactory
import io.adn.sdk.publisher.AdnAdRequest
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnNativeInteractionHandler
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowser
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * The host's native ad: a native ad view from the SDK's view factory loads a won bid from the
 * stand-in (title, body, CTA, icon and a VAST video); the host shows the texts and the media view,
 * draws frames while the video plays, taps the media and the CTA, toggles mute, opens the privacy
 * link and destroys the ad. Prints the listener calls, what the ad opened and the requests the
 * stand-in received.
 */
fun showNativeAd(activity: Activity, server: StandInServer, print: (String) -> Unit) {
    // This must run before load() so that the bid endpoint already answers with native markup.
    serveNativeBid(server)
    // Requests before this index belong to earlier steps and are left out of the final printout.
    val before = server.requests().size
    val launcher = object : AdnInAppBrowserLauncher {
        override fun isInternalDeeplink(url: String) = url.startsWith("aquapark://")
        override fun openInternalDeeplink(url: String) = print("native: the host opens its deeplink $url")
        override fun open(browser: AdnInAppBrowser) {
            print("native: the host shows the in-app browser at ${browser.url}")
            browser.show()
        }
    }
    val adView = AdViewFactory().createActivityAdView(activity)
    adView.setListener(printingListener("native", print))
    adView.load(AdnAdRequest("""{"bid_id":"native-bid-1","placement":"native"}"""), launcher)
    // At most 50 rounds, each a 100 ms sleep plus 100 ms of looper time, so about 5 s of wall
    // time. Once a renderer exists, the remaining rounds do nothing.
    repeat(50) {
        if (adView.getRenderer() == null) {
            Thread.sleep(100)
            idle(Duration.ofMillis(100))
        }
    }
    // If the renderer is still null after the wait, the step ends early with a message.
    val ad = adView.getRenderer() ?: return print("native: no ad to show")
    print("native: title '${ad.getTitle()}', body '${ad.getBody()}', CTA '${ad.getCallToAction()}', advertiser '${ad.getAdvertiser()}', aspect ratio ${ad.getAspectRatio()}")
    print("native: icon ${ad.getIconUri()}")
    // When getMetadata returns null, nothing is printed.
    adView.getMetadata()?.let { print("native: metadata alone: title '${it.getTitle()}', CTA '${it.getCallToAction()}', media view ${it.getMainMediaView()}") }

    val handler = HostInteractionHandler()
    // Until the ad calls the handler's setters, onClick and onMute stay the no-ops they start as.
    adView.bindInteractionHandler(handler)
    // The !! makes the step fail if the renderer has no media view or no privacy view.
    val media = ad.getMainMediaView()!!
    val privacy = ad.getPrivacyView()!!
    // The new content view attaches both views at fixed pixel sizes, 320x180 and 40x40, so they
    // can be measured and drawn.
    activity.setContentView(LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(media, LinearLayout.LayoutParams(320, 180))
        addView(privacy, LinearLayout.LayoutParams(40, 40))
    })
    // Four frames of 300 ms give 1.2 s of looper time.
    show(media, frames = 4)
    print("native: the video played muted for a second")

    // Taps the centre of the view, which is 160,90 once it is laid out at 320x180.
    tap(media, media.width / 2f, media.height / 2f)
    print("native: media tapped")
    // Calls the ad's click callback directly for the CTA element instead of tapping a view.
    handler.onClick(AdnClickElement.Cta)
    idle(Duration.ofMillis(100))
    print("native: CTA tapped")
    // Passes false to the mute toggle, and the message that follows treats this as unmuting.
    handler.onMute(false)
    show(media, frames = 2)
    print("native: unmuted")
    privacy.performClick()
    // generateSequence stops at the first null, so every pending activity start is consumed. The
    // data strings are printed in the reverse of the order they were taken.
    print("native: privacy tapped; opened ${generateSequence { shadowOf(activity.application).nextStartedActivity }.map { it.dataString }.toList().reversed()}")

    adView.destroy()
    idle(Duration.ofSeconds(1))
    // Counting from here shows whether drawing the destroyed ad's media view still makes requests.
    val afterDestroy = server.requests().size
    show(media, frames = 2)
    print("native: destroyed; requests after destroy: ${server.requests().size - afterDestroy}")
    // When query() is null, no "?" is added.
    server.requests().drop(before).forEach { print("native: server got ${it.method()} ${it.path()}${it.query()?.let { q -> "?$q" } ?: ""}") }
}

/** The host's view binds these: its clicks on the ad's elements and its mute button. */
private class HostInteractionHandler : AdnNativeInteractionHandler {
    /**
     * Both fields start as no-ops, so calling them before the ad has set them does nothing.
     */
    var onClick: (AdnClickElement) -> Unit = {}
    var onMute: (Boolean) -> Unit = {}

    override fun setOnAdElementClick(onClick: (AdnClickElement) -> Unit) {
        this.onClick = onClick
    }

    override fun setOnMuteToggle(onToggle: (Boolean) -> Unit) {
        onMute = onToggle
    }

    /**
     * The release callback is dropped.
     */
    override fun setOnReleaseMediaPlayer(onRelease: () -> Unit) = Unit
}

/** The bid endpoint answers with native markup; the icon, the video and the trackers are served. */
private fun serveNativeBid(server: StandInServer) {
    // The 2 s inline VAST spans lines and holds quotes, so jsonString escapes it before it goes
    // into the markup.
    val vast = """
        <VAST version="4.1"><Ad id="native-video"><InLine>
          <Impression>https://trk.advertiser.example/native/vast-impression</Impression>
          <Creatives><Creative adId="video-1"><Linear>
            <Duration>00:00:02.000</Duration>
            <TrackingEvents><Tracking event="start">https://trk.advertiser.example/native/vast-start</Tracking></TrackingEvents>
            <MediaFiles><MediaFile delivery="progressive" type="video/mp4">https://cdn.advertiser.example/native/video.mp4</MediaFile></MediaFiles>
          </Linear></Creative></Creatives>
        </InLine></Ad></VAST>
    """.trimIndent()
    // The VAST text becomes the video asset's vasttag string. The link asks for the in-app browser
    // and lists click and redirection trackers.
    val markup = """
        {"native":{
          "assets":[
            {"id":1,"title":{"text":"Aqua Rush"}},
            {"id":2,"img":{"url":"https://cdn.advertiser.example/native/icon.png","w":64,"h":64}},
            {"id":3,"data":{"value":"Slide into the summer's wettest race."}},
            {"id":5,"video":{"vasttag":${jsonString(vast)},"w":16,"h":9}},
            {"id":6,"data":{"value":"Install"}},
            {"id":7,"data":{"value":"Advertiser Games"}},
            {"id":8,"img":{"url":"https://cdn.advertiser.example/native/privacy.png","w":20,"h":20}}
          ],
          "link":{"url":"https://advertiser.example/aqua-rush","clicktrackers":["https://trk.advertiser.example/native/click?element={clicked_element}"],"inappbrowser":true,
                  "redirectiontrackers":["https://trk.advertiser.example/native/redirect"]},
          "imptrackers":["https://trk.advertiser.example/native/impression"]
        }}
    """.trimIndent()
    // The answer ignores the request, so every bid id gets this same markup.
    server.route("/v1/bid") { StandInServer.Response.json("""{"adm":${jsonString(markup)},"campaign_id":"native-campaign","ad_id":"native-ad-1"}""") }
    // Gives /native/ a 204 answer, and the three serve calls below give specific files their
    // bodies.
    server.route("/native/") { StandInServer.Response.status(204) }
    server.serve("/native/icon.png", "image/png", png(64, Color.rgb(0, 150, 200)))
    server.serve("/native/privacy.png", "image/png", png(20, Color.GRAY))
    server.serve("/native/video.mp4", "video/mp4", mp4(durationMillis = 2000))
}

private fun png(size: Int, color: Int): ByteArray {
    // A square bitmap filled with one colour, encoded as PNG. PNG is lossless, so the quality
    // value of 100 has no effect.
    val image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    return ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

/**
 * Backslashes are escaped first, so the backslashes added for quotes and newlines are not doubled.
 * For example, a"b becomes "a\"b", and other control characters are left as they are.
 */
private fun jsonString(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

/** The host's screen draws the view every 300 ms. */
private fun show(view: View, frames: Int) {
    // Each frame advances the looper 300 ms, then draws into a fresh bitmap. coerceAtLeast(1)
    // keeps createBitmap from rejecting a view that has not been laid out.
    repeat(frames) {
        idle(Duration.ofMillis(300))
        view.draw(Canvas(Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
    }
}
