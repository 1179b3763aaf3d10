package cache

import ads.creative.Asset
import ads.creative.AssetType
import app.telemetry.AssetDownloadInfo
import core.AssetDownloadMetricsRepository
import core.FileCache
import core.FileLoader
import java.io.File
import java.io.IOException
import remote.RemoteFetcher
import util.durationSince
import util.utcNow

/**
 * The file loader: downloads assets over the SDK's HTTP client into the asset cache, one file per
 * URL, and records each download for the bid token.
 */
internal class ConnectionPool(
    private val remote: RemoteFetcher,
    private val fileCache: FileCache,
    private val metrics: AssetDownloadMetricsRepository,
) : FileLoader {
    override suspend fun load(url: String?): File = download(requireNotNull(url) { "No URL to load" })

    override fun getCachedAsset(assetUrl: String, assetType: AssetType): Asset? =
        fileCache.getValidCacheFile(assetUrl, MAX_AGE_MILLIS)?.let { Asset(assetUrl, assetType, it, isCached = true) }

    override suspend fun loadAsset(url: String, assetType: AssetType): Result<Asset> = runCatching {
        getCachedAsset(url, assetType) ?: Asset(url, assetType, download(url))
    }

    /** The bytes go to a temp file first, so a failed download leaves no cache entry. */
    private suspend fun download(url: String): File {
        val started = System.currentTimeMillis()
        val file = runCatching {
            val bytes = remote.download(url)
            val target = fileCache.getCacheFile(url) ?: throw IOException("No cache file for $url")
            val temp = fileCache.createTempFile() ?: throw IOException("No temp file for $url")
            temp.writeBytes(bytes)
            if (!temp.renameTo(target)) throw IOException("Could not keep $url")
            target
        }
        val size = file.getOrNull()?.length()?.toDouble() ?: 0.0
        metrics.recordDownload(AssetDownloadInfo(utcNow(), file.isSuccess, size, durationSince(started)))
        return file.getOrThrow()
    }

    private companion object {
        /** Cached assets are used for a week, as long as the cache keeps them. */
        const val MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000
    }
}
