/*
 * Queues diagnostic events for batched upload: report hands each event to an EventBatcher, whose
 * flush builds one body per event and uploads the list.
 */
package adn.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import app.ads.EventBodyBuilder
import app.telemetry.DiagnosticEvent
import domain.Tracker
import remote.RemoteFetcher
import app.batching.EventBatcher

/**
 * The default scope pairs IO with a SupervisorJob, so one failed child coroutine does not cancel
 * the scope.
 */
class DiagnosticEventReporter(
    remoteDataSource: RemoteFetcher,
    eventBodyBuilder: EventBodyBuilder,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) : Tracker {
    private val batcher = EventBatcher<DiagnosticEvent>(
        maxBatchSize = 6,
        scope = scope,
        onFlush = { events ->
            remoteDataSource.upload(events.map { eventBodyBuilder.build(it) })
        },
    )

    override fun report(diagnosticEvent: DiagnosticEvent) {
        batcher.add(diagnosticEvent)
    }

}
