/*
 * Holds the outcome, size and duration of one asset download.
 */
package app.telemetry

internal data class AssetDownloadInfo(
    val date: String,
    val downloadSuccess: Boolean,
    val downloadedSize: Double,
    val downloadDuration: Double
)
