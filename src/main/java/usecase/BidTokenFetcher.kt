package usecase

import app.reporting.DiagnosticReporter
import app.reporting.reportBlock
import app.telemetry.DiagnosticEventBuilder
import core.RemoteConfigSource
import di.AppComponentHolder
import io.adn.sdk.publisher.AdnAdPlacement

/**
 * Fetches the bid token of one placement from the component's token provider, reported as the
 * token generation event. Any failure comes back in the result.
 */
internal class BidTokenFetcher(
    private val placement: AdnAdPlacement,
    eventSink: EventSink,
    eventUploader: RemoteConfigSource,
    private val diagnosticReporter: DiagnosticReporter,
) {
    suspend fun fetch(): Result<String> =
        reportBlock(DiagnosticEventBuilder.AdTokenGenerationEvent(), diagnosticReporter) {
            runCatching { AppComponentHolder.get().bidTokenProvider.createBidToken(placement) }
        }
}
