package media

import android.view.View
import app.reporting.DiagnosticReporter
import app.telemetry.DiagnosticEventBuilder
import webview.HtmlWebViewHost

/**
 * The open-measurement session of one native asset: it is registered for the ad, runs from
 * startSession to endSession over the ad's view, and is reported as an OMID session diagnostic.
 * The verification scripts are the ad's measurement resources.
 */
open class AdMeasurementController(
    private val host: HtmlWebViewHost,
    val verificationScripts: List<String>,
    private val diagnosticReporter: DiagnosticReporter,
) {
    private val sessionEvent = DiagnosticEventBuilder.OmidSessionEvent(host.creativeType)
    var adId: String? = null
        private set
    var adView: View? = null
        private set
    var isActive = false
        private set

    fun registerAd(adId: String) {
        this.adId = adId
    }

    fun setAdId(adId: String) {
        this.adId = adId
    }

    fun startSession() {
        if (isActive) return
        isActive = true
        diagnosticReporter.reportStart(sessionEvent)
    }

    fun attachView(view: View) {
        adView = view
    }

    fun endSession() {
        if (!isActive) return
        isActive = false
        diagnosticReporter.reportSuccess(sessionEvent)
    }

    /** Ends a running session and lets go of the view. */
    fun release() {
        endSession()
        adView = null
    }
}
