/*
 * Fetches the bid named by a load request's bid response from the EventSender, inside a diagnostic
 * request event. The start is reported first. It is followed by the response and success, or by
 * failure with an error mapped from the exception.
 */
package usecase

import ads.creative.AdData
import app.reporting.DiagnosticReporter
import app.telemetry.DiagnosticEventBuilder
import core.EventSender
import errors.AdErrorFactory
import io.adn.sdk.publisher.AdnAdRequest

/** Fetches the won bid behind a load request (the bid URL carries the consent itself). */
class FetchBidUseCase(
    eventSink: EventSink,
    private val repository: EventSender,
    private val reporter: DiagnosticReporter,
) {
    suspend fun execute(request: AdnAdRequest): AdData {
        val event = DiagnosticEventBuilder.AdRequestEvent()
        reporter.reportStart(event)
        // getOrThrow rethrows the original failure only after it has been reported, so callers
        // still receive it.
        return runCatching { repository.fetchBid(request.bidResponse) }
            .onSuccess { bid ->
                reporter.reportResponse(bid)
                reporter.reportSuccess(event)
            }
            .onFailure { reporter.reportFailure(event, AdErrorFactory.create(it)) }
            .getOrThrow()
    }
}
