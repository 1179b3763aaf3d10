/*
 * Tracks how one ad asset is shown. Visibility ratios become a visible or hidden flag, and each
 * change is reported to the diagnostic reporter through the shared showEvent. The first attachView
 * opens a measurement session keyed by the asset's id. Subclasses override the open hooks and call
 * stopRendering, which marks the state Released, notifies the impression listener and ends the
 * measurement session, at most once. destroy tears down the visibility tracker and the measurement
 * controller and discards any exception.
 */
package ad.nativeview

import ads.creative.AdAssetContainer
import ads.creative.AssetUtils
import android.view.View
import app.reporting.DiagnosticReporter
import app.telemetry.DiagnosticEventBuilder
import errors.AdError
import errors.ErrorCode
import visibility.VisibilityTracker
import io.adn.sdk.publisher.AdnNativeMediaOptions
import state.SceneState
import lifecycle.Destroyable
import media.AdMeasurementController
import core.ImpressionObserver

internal abstract class AssetRenderer(
    private val asset: AdAssetContainer.AdAsset,
    val visibilityTracker: VisibilityTracker,
    private val adMeasurementController: AdMeasurementController,
    private val diagnosticReporter: DiagnosticReporter,
) : Destroyable {
    /**
     * Set by setListener and notified from stopRendering only.
     */
    private var listener: ImpressionObserver? = null
    /**
     * Guards stopRendering so its effects run at most once per renderer.
     */
    private var released = false
    /**
     * Starts false, so the first ratio above 0.01 reports a start.
     */
    private var visible = false
    /**
     * Guards startMeasurement so repeated attachView calls register and start the session only
     * once.
     */
    private var measurementStarted = false

    /**
     * Read when the asset goes hidden to choose between a failure report and a plain event.
     */
    protected var renderState: SceneState = SceneState.Idle
    protected val showEvent = DiagnosticEventBuilder.AdShowAssetEvent(asset)

    open fun onRenderStart() {}

    /**
     * Any ratio above 0.01 counts as visible: 0.005 stays hidden and 0.02 becomes visible.
     */
    open fun onVisibilityChanged(ratio: Float) = updateVisibility(ratio > 0.01f)

    open fun attachView(view: View) {
        // The session is started before the view reaches the controller.
        startMeasurement()
        adMeasurementController.attachView(view)
    }

    open fun onRenderStop() {}

    fun setListener(listener: ImpressionObserver) {
        this.listener = listener
    }

    /**
     * If visibilityTracker.destroy throws, the controller release is skipped and the error is
     * dropped.
     */
    override fun destroy() =
        runCatching {
            visibilityTracker.destroy()
            adMeasurementController.release()
        }.getOrElse { }

    open fun applyMediaOptions(options: AdnNativeMediaOptions) = Unit
    /**
     * Only records the failure; it is reported the next time the asset turns from visible to
     * hidden.
     */
    open fun onError(error: String) {
        renderState = SceneState.Failed(
            AdError(
                code = ErrorCode.AssetRenderingError,
                message = error,
            ),
        )
    }

    private fun updateVisibility(newVisible: Boolean) {
        // Only transitions are reported; repeated ratios on the same side of 0.01 do nothing.
        if (newVisible != visible) {
            visible = newVisible
            reportVisibilityChange(isVisible = newVisible, state = renderState)
        }
    }

    private fun reportVisibilityChange(
        isVisible: Boolean,
        state: SceneState,
    ) {
        if (isVisible) {
            // Each visible period starts a fresh session. Going hidden closes it as a failure when
            // the render state is Failed, otherwise as a plain event.
            showEvent.reset()
            diagnosticReporter.reportStart(showEvent) { diagnosticReporter.reset() }
            return
        }

        when (state) {
            is SceneState.Failed ->
                diagnosticReporter.reportFailure(
                    showEvent,
                    state.error,
                )

            else ->
                diagnosticReporter.reportEvent(showEvent)
        }
    }

    private fun startMeasurement() {
        if (measurementStarted) return
        measurementStarted = true

        // The same id is registered and set as the current id before the session starts.
        val adId = AssetUtils.assetId(asset)
        adMeasurementController.registerAd(adId)
        adMeasurementController.setAdId(adId)
        adMeasurementController.startSession()
    }

    protected fun stopRendering() {
        if (released) return
        released = true
        renderState = SceneState.Released
        listener?.onImpression()
        adMeasurementController.endSession()
    }
}
