/*
 * Adds to the measurement session the playback state that the player pushes in: whether the first
 * frame rendered, the current volume and the latest progress. Each of these can only be changed
 * from outside through the methods below.
 */
package measurement

import ads.creative.PlaybackProgress
import app.reporting.DiagnosticReporter
import media.AdMeasurementController
import webview.VideoPlayerHost

/** The measurement session of a native video: it also follows the player's start, volume and progress. */
class VideoMeasurementController(
    host: VideoPlayerHost,
    verificationScripts: List<String>,
    diagnosticReporter: DiagnosticReporter,
) : AdMeasurementController(host, verificationScripts, diagnosticReporter) {
    var started = false
        private set
    var volume: Float = host.scaleInfo.volume
        private set
    var progress: PlaybackProgress? = null
        private set

    fun onRenderStart() {
        started = true
    }

    fun setMuted(isMuted: Boolean) {
        // Muting sets the volume to 0 and unmuting sets it to 1, whatever the host's starting
        // volume was.
        volume = if (isMuted) 0f else 1f
    }

    fun onProgress(progress: PlaybackProgress) {
        this.progress = progress
    }
}
