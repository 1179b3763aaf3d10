/*
 * Wraps a suspending block in start and end reports and returns its Result unchanged.
 */
package app.reporting

import app.telemetry.DiagnosticEventBuilder
import errors.AdErrorFactory

suspend fun <T> reportBlock(builder: DiagnosticEventBuilder, reporter: DiagnosticReporter, block: suspend () -> Result<T>): Result<T> {
    reporter.reportStart(builder)
    val result = block()
    result.fold(
        onSuccess = { reporter.reportSuccess(builder) },
        onFailure = { error -> reporter.reportFailure(builder, AdErrorFactory.create(error)) },
    )
    return result
}
