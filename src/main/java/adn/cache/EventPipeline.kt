/*
 * Receives raw event JSON, parses it into publisher signals events and sends them to the remote
 * side in batches. Events that arrive before initialize are held in pendingQueue and replayed once
 * initialize runs. After that, each event is checked against the tracking permission. A permitted
 * event is parsed in a coroutine on scope and added to the batcher. A parse failure is reported as
 * a diagnostic. When tracking is not allowed, the incoming event is dropped and the batcher is
 * flushed.
 */
package adn.cache

import app.ads.SessionPayloadBuilder
import app.batching.EventBatcher
import app.device.PrivacyDataSource
import app.parsing.PayloadParser
import app.reporting.DiagnosticReporter
import app.repository.PendingQueue
import app.telemetry.DiagnosticEventBuilder
import app.telemetry.PublisherSignalsEvent
import app.telemetry.PublisherSignalsEventFactory
import core.ViewFactory
import errors.ErrorCode
import errors.ExceptionWithData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import remote.RemoteFetcher

internal class EventPipeline(
    remoteDataSource: RemoteFetcher,
    eventBodyBuilder: SessionPayloadBuilder,
    private val privacyDataSource: PrivacyDataSource,
    private val payloadParser: PayloadParser,
    private val eventFactory: PublisherSignalsEventFactory,
    private val diagnosticReporter: DiagnosticReporter,
    private val pendingQueue: PendingQueue,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob()),
) : ViewFactory {

    /**
     * Set once by initialize; until then, events go to pendingQueue.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * onFlush converts each batched event with buildSessionPayload and sends all of them in one
     * sendBatch call, skipping the call when the list is empty.
     */
    private val batcher = EventBatcher<PublisherSignalsEvent>(
        6,
        scope = scope,
        onFlush = { events ->
            val payloads = events.map { eventBodyBuilder.buildSessionPayload(it) }
            if (payloads.isNotEmpty()) {
                remoteDataSource.sendBatch(payloads)
            }
        },
    )

    override fun initialize() {
        // The flag is set before draining, so drained events pass checkReadyOrQueue instead of
        // being queued again. compareAndSet makes every later call a no-op.
        if (!initialized.compareAndSet(false, true)) return
        for (event in pendingQueue.drain()) {
            onEvent(event)
        }
    }

    override fun onEvent(eventJson: String) {
        if (!checkReadyOrQueue(eventJson)) return
        parseAndEnqueue(eventJson)
    }

    private fun checkReadyOrQueue(eventJson: String): Boolean {
        if (!initialized.get()) {
            pendingQueue.enqueue(eventJson)
            return false
        }
        // With tracking disallowed the event is not parsed or kept; the flush sends what is
        // already batched.
        if (!privacyDataSource.isTrackingAllowed()) {
            batcher.flush()
            return false
        }
        return true
    }

    private fun parseAndEnqueue(eventJson: String) {
        // Parsing runs on scope, so onEvent returns before the event reaches the batcher.
        scope.launch {
            payloadParser.parse(eventJson)
                .onSuccess { body ->
                    batcher.add(eventFactory.createEvent(body))
                }
                .onFailure { throwable ->
                    publishParseError(eventJson, throwable)
                }
        }
    }

    /**
     * Reports the raw event string as data under PublisherSignalsParseError; the event itself is
     * not retried.
     */
    private fun publishParseError(eventJson: String, throwable: Throwable) {
        diagnosticReporter.reportFailure(
            DiagnosticEventBuilder.PublisherSignalsStreamEvent(),
            ExceptionWithData(
                message = throwable.message,
                data = eventJson,
                code = ErrorCode.PublisherSignalsParseError,
            )
        )
    }
}
