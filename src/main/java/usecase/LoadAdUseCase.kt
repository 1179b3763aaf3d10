package usecase

import ads.creative.AdData
import ads.creative.LoadResult
import android.app.Activity
import app.reporting.DiagnosticReporter
import app.telemetry.DiagnosticEventBuilder
import core.SessionSource
import errors.AdErrorFactory

/** Loads a won bid: resolves its VAST into scenes, then loads each scene's assets in order. */
class LoadAdUseCase(
    private val source: SessionSource,
    private val reporter: DiagnosticReporter,
) {
    /** The first scene whose assets fail to load fails the whole load. */
    suspend fun load(activity: Activity, bid: AdData): LoadResult {
        val ad = source.loadVast(bid)
        ad.scenes.forEach { scene ->
            val event = DiagnosticEventBuilder.SceneLoadingEvent(scene)
            reporter.reportStart(event)
            source.showAd(activity, scene)
                .onSuccess { asset ->
                    event.setAssetCached(asset)
                    reporter.reportSuccess(event)
                }
                .onFailure { reporter.reportFailure(event, AdErrorFactory.create(it)) }
                .getOrThrow()
        }
        return ad
    }
}
