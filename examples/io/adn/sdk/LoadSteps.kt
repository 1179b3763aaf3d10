package io.adn.sdk

import adn.cache.VastSamples
import android.app.Activity
import android.os.Looper
import belrarex.AdViewFactory
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnAdRequest
import io.adn.sdk.publisher.AdnError
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * The mediation layer's loads: an interstitial whose bid carries inline VAST, a rewarded ad whose
 * bid carries a wrapper that leads to that VAST on the stand-in, and an HTML ad. The stand-in
 * answers the bid endpoint and serves the VAST, the video, the end card and the page. Prints the
 * listener's load callbacks and the requests the stand-in received; returns the ads by name.
 */
fun loadFullscreenAds(activity: Activity, server: StandInServer, print: (String) -> Unit): Map<String, AdnFullscreenAd> {
    val base = server.baseUrl()
    val inline = VastSamples.inline("$base/media/video.mp4", "$base/media/end-card.png")
    server.serve("/media/video.mp4", "video/mp4", mp4(durationMillis = 3000))
    server.serve("/media/end-card.png", "image/png", png())
    server.serve("/media/page.html", "text/html", "<html><body><script src=\"mraid.js\"></script><h1>Play</h1></body></html>".toByteArray())
    server.serve("/vast/inline.xml", "application/xml", inline.toByteArray())
    val bids = mapOf(
        "bid-interstitial" to bid("ad-interstitial", inline),
        "bid-rewarded" to bid("ad-rewarded", VastSamples.wrapper("$base/vast/inline.xml", "https://t.test/wrapper")),
        "bid-html" to bid("ad-html", VastSamples.html("$base/media/page.html")),
    )
    server.route("/v1/bid") { request ->
        val bidId = request.query().split("&").first { it.startsWith("bid_id=") }.removePrefix("bid_id=")
        StandInServer.Response.json(bids.getValue(bidId))
    }

    val before = server.requests().size
    val ads = listOf(
        Triple("interstitial", AdnAdPlacement.INTERSTITIAL, "bid-interstitial"),
        Triple("rewarded", AdnAdPlacement.REWARDED, "bid-rewarded"),
        Triple("html", AdnAdPlacement.INTERSTITIAL, "bid-html"),
    ).associate { (name, placement, bidId) -> name to load(activity, placement, bidId, name, print) }
    server.requests().drop(before).forEach { print("load: server got ${it.method()} ${it.path()}") }
    return ads
}

/** Loads one ad as the host does and waits (up to 20 s) for its load callback. */
private fun load(activity: Activity, placement: AdnAdPlacement, bidId: String, name: String, print: (String) -> Unit): AdnFullscreenAd {
    val ad = AdViewFactory().createActivityAdRenderer(activity, placement)
    var answered = false
    ad.setListener(object : AdnFullscreenAdListener {
        override fun onAdLoaded(adInfo: AdnAdInfo) = print("$name: onAdLoaded($adInfo)").also { answered = true }
        override fun onAdLoadFailed(error: AdnError) = print("$name: onAdLoadFailed($error)").also { answered = true }
        override fun onAdShown(adInfo: AdnAdInfo?) = Unit
        override fun onAdImpression(adInfo: AdnAdInfo?) = Unit
        override fun onAdClicked(adInfo: AdnAdInfo?) = Unit
        override fun onAdRewarded(adInfo: AdnAdInfo?) = Unit
        override fun onAdClosed(adInfo: AdnAdInfo?) = Unit
    })
    ad.load(AdnAdRequest(JSONObject(mapOf("bid_id" to bidId, "placement" to placement.value)).toString()))
    val deadline = System.currentTimeMillis() + 20_000
    while (!answered && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    print("$name: ready to show: ${ad.isReady}")
    return ad
}

private fun bid(adId: String, vast: String) = JSONObject(
    mapOf("adm" to vast, "campaign_id" to "cmp-1", "ad_id" to adId, "cta_text" to "Install", "close_timeout_seconds" to 5),
).toString()

/** An MP4 header with the video's length (mvhd: time scale 1000), all the player reads. */
fun mp4(durationMillis: Int): ByteArray =
    ByteBuffer.allocate(32).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMillis).array()

/** A plain blue 320×480 end card. */
private fun png(): ByteArray {
    val image = BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = java.awt.Color(0x1E88E5); fillRect(0, 0, 320, 480) }.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
