/*
 * Implements every reporter method as doing nothing, so it can stand wherever a DiagnosticReporter
 * is required but nothing should be sent or cached. Unlike CacheReporter, it launches no
 * coroutines and never changes a builder's phase.
 */
package app.reporting

import ads.creative.AdData
import app.telemetry.DiagnosticEventBuilder
import errors.AdError
import io.adn.sdk.publisher.AdnAdPlacement

class NoOpReporter : DiagnosticReporter {
    /**
     * The update block is never run, so any changes it would make to the builder do not happen.
     */
    override fun reportStart(diagnosticEventBuilder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit)) = Unit
    override fun reportSuccess(diagnosticEventBuilder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit)) = Unit
    override fun reportResponse(response: AdData) = Unit
    override fun reportPlacement(adPlacement: AdnAdPlacement) = Unit
    override fun reportFailure(diagnosticEventBuilder: DiagnosticEventBuilder, exception: AdError) = Unit
    override fun reportEvent(diagnosticEventBuilder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit)) = Unit
    override fun reset() = Unit
    override fun setCacheLimit(limit: Int) = Unit
}
