package usecase

import adn.cache.AdLoader
import adn.cache.AdRepository
import adn.cache.FileCacheRepository
import adn.cache.VastSamples
import adn.cache.WrapperResolver
import ads.creative.AdData
import ads.creative.BidInfo
import android.app.Activity
import app.reporting.NoOpReporter
import cache.AssetDownloadMetricsImpl
import cache.ConnectionPool
import cache.ResponseReader
import cache.RestClient
import common.VastParser
import core.TrackingScriptProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import media.MediaCache
import media.MediaConfig
import media.MediaLoader
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import remote.RemoteFetcher
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class LoadAdUseCaseTest {
    private val server = StandInServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val metrics = AssetDownloadMetricsImpl()
    private val fileLoader = ConnectionPool(RemoteFetcher(HttpClient(CIO)), FileCacheRepository(activity), metrics)
    private val playerCache = MediaCache(activity, File(activity.cacheDir, "player"), 1 shl 20)
    private val videoLoader = ResponseReader(fileLoader, MediaLoader(MediaConfig(playerCache), RestClient()))
    private val scripts = object : TrackingScriptProvider { override fun getTrackingScript(): String? = null }
    private val repository = AdRepository(
        WrapperResolver(VastParser(), RemoteFetcher(HttpClient(CIO))), AdLoader(fileLoader, videoLoader, scripts), Dispatchers.IO,
    )

    @After
    fun close() = server.close()

    @Test
    fun inlineVastLoadsWithItsMedia() = runBlocking {
        server.serve("/video.mp4", "video/mp4", byteArrayOf(1, 2, 3))
        server.serve("/end.png", "image/png", byteArrayOf(4, 5))
        val vast = VastSamples.inline("${server.baseUrl()}/video.mp4", "${server.baseUrl()}/end.png")

        val ad = LoadAdUseCase(repository, NoOpReporter()).load(activity, AdData(vast, BidInfo("bid-1", null)))

        assertEquals(2, ad.scenes.size)
        assertEquals(listOf("/video.mp4", "/end.png"), server.requests().map { it.path() })
        assertArrayEquals(byteArrayOf(1, 2, 3), playerCache.fileFor("${server.baseUrl()}/video.mp4").readBytes())
        assertEquals(listOf(true, true), metrics.getRecentDownloads().map { it.downloadSuccess })
    }
}
