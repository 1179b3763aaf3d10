/*
 * Drives an image asset through the AssetRenderer lifecycle. Each visibility update stores the
 * latest ratio. When the scene is Ready and more than 1% is visible, rendering starts and at once
 * stops again. A replay resets the scene to Ready and re-checks the stored ratio. Media state is
 * exposed as a read-only StateFlow seeded from the asset, and on error its url is set to the
 * asset's url.
 */
package ad.nativeview

import ads.creative.AdAssetContainer
import app.reporting.DiagnosticReporter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mapping.initialMediaState
import media.AdMeasurementController
import state.MediaState
import state.SceneState
import visibility.VisibilityTracker

internal class NativeVideoAdViewModel(
    private val asset: AdAssetContainer.AdAsset.Image,
    adMeasurementController: AdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
    visibilityTracker: VisibilityTracker = VisibilityTracker(),
) : AssetRenderer(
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
     * Starts at 0, so onReplay before any visibility update does not start rendering.
     */
    private var visibleRatio = 0f

    override fun onVisibilityChanged(ratio: Float) {
        // The base class handles the ratio first, and only then is it stored and playback
        // re-checked.
        super.onVisibilityChanged(ratio)
        visibleRatio = ratio
        resumePlaybackIfVisible()
    }

    private fun resumePlaybackIfVisible() {
        when {
            // Both conditions are required; a ratio of exactly 0.01 does not start playback.
            renderState is SceneState.Ready && visibleRatio > 0.01f -> {
                onRenderStart()
            }

            else -> {
                // Do nothing.
            }
        }
    }

    /** An image has rendered once it shows, so its impression is due. */
    override fun onRenderStart() {
        super.onRenderStart()
        stopRendering()
    }

    fun onReplay() {
        // Forcing Ready lets the next visible check start rendering again. If the ratio is already
        // above 0.01, this happens immediately.
        renderState = SceneState.Ready
        resumePlaybackIfVisible()
    }

    override fun onError(error: String) {
        super.onError(error)
        // Keeps every other field of the current state and replaces only url.
        state.update {
            it.copy(url = asset.url)
        }
    }
}
