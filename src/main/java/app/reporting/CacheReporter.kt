/*
 * Sends diagnostic events to the tracker and passes ad responses, placements, resets and the size
 * limit to the cache store. Start, success and failure first move the builder's phase, so each
 * fires at most once. The send then runs on the scope: it applies the caller's update block, fills
 * the builder from the cache and adds thermal state before the tracker gets the event.
 */
package app.reporting

import ads.creative.AdData
import app.telemetry.CacheStore
import app.telemetry.DiagnosticEventBuilder
import app.telemetry.EventPhase
import errors.AdError
import io.adn.sdk.publisher.AdnAdPlacement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import core.DeviceMetricsRepository
import domain.Tracker
import app.util.CurrentDates

/**
 * The default scope uses a SupervisorJob so one failed report does not cancel later ones, and runs
 * one report at a time, in the order they were made, so a start is timed before its success.
 */
class CacheReporter(
        private val tracker: Tracker, private val cache: CacheStore,
        private val deviceMetricsRepository: DeviceMetricsRepository,
        private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob()),) : DiagnosticReporter {
    override fun reportStart(diagnosticEventBuilder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit)) {
        // Only a builder still in None starts; a repeat call after Start or End is dropped.
        updateIfChanged(diagnosticEventBuilder, expectedFrom = EventPhase.None, target = EventPhase.Start, updateBlock = updateBlock) {
            tracker.report(diagnosticEventBuilder.start())
        }
    }

    override fun reportSuccess(diagnosticEventBuilder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit)) {
        // Success has no expected phase, so it fires from None or Start, but not once End is set,
        // even if an earlier failure set it.
        updateIfChanged(diagnosticEventBuilder, target = EventPhase.End, updateBlock = updateBlock) {
            tracker.report(diagnosticEventBuilder.success())
        }
    }

    override fun reportResponse(response: AdData) {
        cache.store(response.entry())
    }

    override fun reportPlacement(adPlacement: AdnAdPlacement) {
        cache.record(adPlacement)
    }

    override fun reportFailure(diagnosticEventBuilder: DiagnosticEventBuilder, exception: AdError) {
        // Failure shares the End target with success, so whichever comes first is the only end
        // report for this builder; failure applies no update block.
        updateIfChanged(diagnosticEventBuilder, target = EventPhase.End) {
            tracker.report(diagnosticEventBuilder.failure(exception))
        }
    }

    override fun reportEvent(diagnosticEventBuilder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit)) {
        // There is no phase check here, so every call sends an event.
        launchReport(diagnosticEventBuilder, updateBlock) {
            tracker.report(diagnosticEventBuilder.build())
        }
    }

    override fun reset() {
        cache.clear(CurrentDates.now())
    }

    override fun setCacheLimit(limit: Int) {
        cache.setLimit(limit)
    }

    private fun addDeviceMetrics(builder: DiagnosticEventBuilder) {
        if (!builder.isTrackable()) return
        builder.setThermalState(deviceMetricsRepository.getThermalLevel())
    }

    private fun launchReport(builder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit), onDone: () -> Unit) {
        scope.launch {
            // Any exception from the update block, cache fill, metrics or tracker is caught and
            // dropped, so that report stops there and the scope never sees the error.
            runCatching {
                updateBlock(builder)
                builder.populateFromAdCache(cache)
                addDeviceMetrics(builder)
                onDone()
            }
        }
    }

    private fun updateIfChanged(builder: DiagnosticEventBuilder, expectedFrom: EventPhase? = null, target: EventPhase, updateBlock: (DiagnosticEventBuilder.() -> Unit) = {}, onDone: () -> Unit) {
        if (expectedFrom != null && builder.phase != expectedFrom) return
        if (builder.phase == target) return
        // The phase is set on the caller's thread before the launch, so a call made right after
        // sees it even if the first report has not run yet.
        builder.phase = target
        launchReport(builder, updateBlock, onDone)
    }

    // Device metrics are only added to these event types.
    private fun DiagnosticEventBuilder.isTrackable(): Boolean = when (this) {
        is DiagnosticEventBuilder.AdLoadingEvent -> true
        is DiagnosticEventBuilder.SceneShowEvent -> true
        else -> false
    }
}
