package cache

import app.device.PreferencesDataSource
import app.telemetry.AssetDownloadInfo
import core.AdSignalsCollector
import core.AssetDownloadMetricsRepository
import core.AssetProvider
import core.ResponseCache
import core.TrackingScriptProvider

/** Responses kept in the SDK's preferences. */
class ResponseCacheImpl(private val preferencesDataSource: PreferencesDataSource) : ResponseCache

/** The last [LIMIT] asset downloads, newest last. */
internal class AssetDownloadMetricsImpl : AssetDownloadMetricsRepository {
    private val downloads = ArrayDeque<AssetDownloadInfo>()

    override fun getRecentDownloads(): List<AssetDownloadInfo> = synchronized(downloads) { downloads.toList() }

    override fun recordDownload(info: AssetDownloadInfo) = synchronized(downloads) {
        downloads.addLast(info)
        if (downloads.size > LIMIT) downloads.removeFirst()
    }

    private companion object {
        const val LIMIT = 10
    }
}

/** The tracking script injected into HTML ads: the playable bridge script that the provider serves. */
class HeaderStoreImpl(
    private val configFetcher: AdSignalsCollector,
    private val assetProvider: AssetProvider,
) : TrackingScriptProvider {
    override fun getTrackingScript(): String? = runCatching { assetProvider.getScript() }.getOrNull()
}
