package ad.nativeview

import app.reporting.DiagnosticReporter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mapping.initialMediaState
import model.NativeAsset
import render.RenderState
import state.MediaState
import tracking.AdMeasurementController
import visibility.VisibilityTracker

class NativeVideoAdViewModel(
    private val asset: NativeAsset.Media.Cached,
    adMeasurementController: AdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
    visibilityTracker: VisibilityTracker = VisibilityTracker(),
) : NativeMediaViewModel(
    asset,
    visibilityTracker,
    adMeasurementController,
    diagnosticReporter,
) {
    private val state: MutableStateFlow<MediaState> = MutableStateFlow(
        initialMediaState(
            asset,
        ),
    )

    val stateFlow: StateFlow<MediaState> = state.asStateFlow()

    /**
     * Starts at 0, so playback cannot resume until a visibility change reports more than 0.01.
     */
    private var volume = 0f

    override fun onVisibilityChanged(volume: Float) {
        super.onVisibilityChanged(volume)
        this.volume = volume
        resumePlaybackIfVisible()
    }

    private fun resumePlaybackIfVisible() {
        when {
            // Both conditions are required; a volume of exactly 0.01 does not start playback.
            renderState is RenderState.Ready && volume > 0.01f -> {
                onRenderStart()
            }

            else -> {
                // Do nothing.
            }
        }
    }

    fun onReplay() {
        // Replay resets to Ready but plays only if the view is currently visible.
        setRenderState(RenderState.Ready)
        resumePlaybackIfVisible()
    }

    override fun onError(error: String) {
        super.onError(error)
        // Only url is replaced with the asset's url; the rest of the media state is kept.
        state.update {
            it.copy(url = asset.url)
        }
    }
}
