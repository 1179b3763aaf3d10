/*
 * Declares the reporting contract: phase reports for a builder (start, success, failure),
 * unchecked events, and cache actions for responses, placements, reset and size limit.
 */
package app.reporting

import ads.creative.AdData
import app.telemetry.DiagnosticEventBuilder
import errors.AdError
import io.adn.sdk.publisher.AdnAdPlacement

interface DiagnosticReporter {
    /**
     * The empty default lets reportBlock pass only a builder.
     */
    fun reportStart(diagnosticEventBuilder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit) = {})

    fun reportSuccess(diagnosticEventBuilder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit) = {})

    fun reportResponse(response: AdData)

    fun reportPlacement(adPlacement: AdnAdPlacement)

    fun reportFailure(diagnosticEventBuilder: DiagnosticEventBuilder, exception: AdError)

    fun reportEvent(diagnosticEventBuilder: DiagnosticEventBuilder, updateBlock: (DiagnosticEventBuilder.() -> Unit) = {})

    fun reset()

    fun setCacheLimit(limit: Int)
}
