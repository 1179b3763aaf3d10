/*
 * Runs WrapperResolver over VAST samples, using a RemoteFetcher on a real Ktor CIO client that
 * fetches wrapper targets from a StandInServer. Each test passes XML to resolve, which blocks on
 * the suspending resolver. Inline XML needs no request. Wrapper tags are fetched one hop at a
 * time, and the test checks the request paths the server recorded. Failures surface as
 * ErrorWithList carrying an ErrorCode, which failure extracts.
 */
package adn.cache

import ads.creative.AdData
import ads.creative.AdScene
import ads.creative.BidInfo
import ads.creative.ClickThroughTarget
import ads.creative.JsBridge
import ads.creative.VastOffset
import app.ads.mapToAdResponse
import common.VastParser
import errors.ErrorCode
import io.adn.sdk.publisher.AdnAdPlacement
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remote.RemoteFetcher
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class WrapperResolverTest {
    private val server = StandInServer()
    /**
     * JUnit builds a new instance for every test, so each test gets its own server, request
     * history and resolver.
     */
    private val resolver = WrapperResolver(VastParser(), RemoteFetcher(HttpClient(CIO)))

    @After
    fun close() = server.close()

    private fun serve(path: String, xml: String) {
        server.serve(path, "application/xml", xml.toByteArray())
    }

    private fun resolve(xml: String) = runBlocking { resolver(xml) }

    /**
     * The test fails if the resolver throws any other exception type or returns normally.
     */
    private fun failure(xml: String) = assertThrows(ErrorWithList::class.java) { resolve(xml) }

    @Test
    fun inlineVastLoadsWithItsMediaAndTrackers() {
        val bid = AdData(VastSamples.INLINE, BidInfo("bid-1", "cmp-1"), JsBridge(AdnAdPlacement.REWARDED))

        // The resolver receives bid.key(), and the assertions expect the inline sample's contents
        // back. REWARDED appears only on the bid's JsBridge, so the placement check shows
        // mapToAdResponse takes it from the bid.
        val ad = resolve(bid.key()).mapToAdResponse(bid)

        assertEquals(AdnAdPlacement.REWARDED, ad.placement)
        assertEquals(listOf("https://t.test/imp"), ad.impressionTrackers)
        assertEquals(listOf("https://t.test/scene-close"), ad.sceneCloseTrackers)
        val video = ad.scenes[0] as AdScene.Video
        assertEquals("https://cdn.test/video.mp4", video.url)
        assertEquals(listOf("https://t.test/start"), video.tracking.start)
        // The 00:00:05 offset comes out as 5000, so offsets are in milliseconds.
        assertEquals(VastOffset.Time(5000), video.tracking.progress.single().offset)
        val click = video.clickThroughTarget as ClickThroughTarget.Fullscreen
        assertEquals("https://store.test/app", click.url)
        assertEquals(listOf("https://t.test/click"), click.getClickTrackers())
        val endCard = ad.scenes[1] as AdScene.Banner
        assertEquals("https://cdn.test/end.png", endCard.url)
        // The companion with renderingMode end-card is the second scene and is flagged as the
        // final one.
        assertEquals(true, endCard.isFinalScene)
    }

    @Test
    fun wrapperChainIsFollowedAndMergesItsTrackers() {
        serve("/vast/second", VastSamples.wrapper("${server.baseUrl()}/vast/inline", "https://t.test/second"))
        serve("/vast/inline", VastSamples.INLINE)

        // The chain runs: the given wrapper, then /vast/second, then /vast/inline. That makes two
        // fetches, and the given wrapper itself needs none.
        val ad = resolve(VastSamples.wrapper("${server.baseUrl()}/vast/second", "https://t.test/first"))

        assertEquals(listOf("/vast/second", "/vast/inline"), server.requests().map { it.path() })
        // Impressions are ordered from the outermost wrapper inward, ending with the inline ad's
        // own impression.
        assertEquals(listOf("https://t.test/first", "https://t.test/second", "https://t.test/imp"), ad.impressionTrackings)
        val video = ad.creatives[0] as ads.creative.VastCreative.LinearCreative
        // Start trackers are ordered the other way: the inline creative's own tracker comes first,
        // then the wrappers' trackers from the outermost in.
        assertEquals(
            listOf("https://t.test/start", "https://t.test/first/start", "https://t.test/second/start"),
            video.trackingEvents.start,
        )
    }

    @Test
    fun tooManyWrappersAndALoopFailWithTheirCodes() {
        (1..6).forEach { serve("/vast/w$it", VastSamples.wrapper("${server.baseUrl()}/vast/w${it + 1}", "https://t.test/w$it")) }
        // w1 through w6 each point at the next one, and w6 points at w7, which is not served. The
        // resolver starts from the given top wrapper and fails before the chain ends.
        val tooDeep = failure(VastSamples.wrapper("${server.baseUrl()}/vast/w1", "https://t.test/top"))
        assertEquals(ErrorCode.VastWrapperLimitError, tooDeep.error)
        // Exactly five fetches (w1 to w5): the limit trips before w6 is requested.
        assertEquals(5, server.requests().size)

        serve("/vast/a", VastSamples.wrapper("${server.baseUrl()}/vast/b", "https://t.test/a"))
        serve("/vast/b", VastSamples.wrapper("${server.baseUrl()}/vast/a", "https://t.test/b"))
        // a and b point at each other. Only two requests follow, so the resolver reports the loop
        // with the same limit code without fetching a again.
        val loop = failure(VastSamples.wrapper("${server.baseUrl()}/vast/a", "https://t.test/top"))
        assertEquals(ErrorCode.VastWrapperLimitError, loop.error)
        // drop(5) skips the depth case's requests, because the server keeps its history across
        // both halves of the test.
        assertEquals(listOf("/vast/a", "/vast/b"), server.requests().drop(5).map { it.path() })
    }

    @Test
    fun unparsableXmlFails() {
        // Malformed top-level XML gives the parsing code, whereas unparsable XML reached through a
        // wrapper gives the wrapper code.
        assertEquals(ErrorCode.VastXmlParsingError, failure("<VAST><Ad>").error)

        serve("/vast/broken", "not xml")
        val brokenWrapper = failure(VastSamples.wrapper("${server.baseUrl()}/vast/broken", "https://t.test/top"))
        assertEquals(ErrorCode.VastWrapperError, brokenWrapper.error)
    }
}
