package core

import app.telemetry.AssetDownloadInfo

/** The recent asset downloads that bid tokens report; the file loader records each download. */
internal interface AssetDownloadMetricsRepository {
    fun getRecentDownloads(): List<AssetDownloadInfo>

    fun recordDownload(info: AssetDownloadInfo)
}
