package belrarex

import data.EventBuffer
import data.EventDispatcher
import data.HeaderStore
import data.TrackingScheduler
import data.ViewHolderFactory
import di.ComponentHolder
import logging.Logger
import model.TrackingInfo
import network.EventBatchUploader
import app.ads.SessionPayloadBuilder
import app.reporting.DiagnosticReporter
import app.reporting.NoOpReporter
import reporting.RemoteDiagnosticReporter
import telemetry.EventFields
import adn.cache.EventPipeline
import tracking.HttpEventDispatcher
import tracking.HttpHeaderStore
import tracking.HttpViewHolderFactory
import tracking.ImpressionTracker
import tracking.RequestSender
import tracking.TrackerSink
import util.DateUtils
import util.Identifiers

internal class SessionProvider : ViewComponent {

    /**
     * Both values are fixed when the provider is constructed, so every remote reporter from this
     * provider carries the same session start and SDK id.
     */
    private val sessionStart: String = DateUtils.utcNow()
    private val sdkId = Identifiers.sdkId()
    /**
     * Both are created only once, on first read. The pipeline is not built until debugging is
     * first seen enabled.
     */
    private val tracker = lazy { createSessionRecorder() }
    private val resolver = lazy { createVerificationPolicy() }

    private fun createEventDispatcher(diagnosticReporter: DiagnosticReporter): EventDispatcher =
        HttpEventDispatcher(createRequestSender(diagnosticReporter))

    private fun createRequestSender(diagnosticReporter: DiagnosticReporter): RequestSender =
        RequestSender(ComponentHolder.component.ioScope, diagnosticReporter)

    private fun createVerificationPolicy(): EventPipeline {
        val component = ComponentHolder.component
        return EventPipeline(
            component.ioScope,
            EventBatchUploader(
                component.endpoints,
                component.httpService,
                SdkSettings.trackingSettings()
            )
        )
    }

    private fun getResolver(): EventBuffer = resolver.value

    private fun isDebugEnabled() = Logger.debugEnabled || SdkSettings.trackingSettings().debug

    private fun createSessionRecorder(): TrackerSink {
        val component = ComponentHolder.component
        return TrackerSink(
            component.ioScope,
            SessionPayloadBuilder(
                component.httpService,
                component.trackerRegistry,
                component.deviceInfo
            ),
            component.storage,
            SharedFactories.requestFactory,
            SharedFactories.retryPolicy,
            component.diagnosticReporter,
            TimeSource.current()
        )
    }

    override val scheduler: TrackingScheduler
        get() = tracker.value

    // Diagnostics are only reported remotely while debugging is enabled.
    override val diagnosticReporter: DiagnosticReporter
        get() {
            // The check runs on every read, so a change to the debug flag affects only reporters
            // obtained afterwards. Reporters already handed out keep their type.
            if (isDebugEnabled()) {
                // Each call gives a new reporter with new fields, but every one of them writes to
                // the one shared event pipeline.
                val eventBuffer = getResolver()
                val fields = EventFields()
                fields.sessionStart = sessionStart
                fields.sdkId = sdkId
                fields.environment = SdkSettings.trackingSettings().config.environment
                val metricsRepository = ComponentHolder.component.deviceMetricsRepository
                return RemoteDiagnosticReporter(eventBuffer, fields, metricsRepository)
            }
            return NoOpReporter()
        }

    /**
     * Every call builds a new dispatcher and request sender bound to the given reporter.
     */
    override fun headerStore(diagnosticReporter: DiagnosticReporter): HeaderStore =
        HttpHeaderStore(createEventDispatcher(diagnosticReporter))

    /**
     * Each tracker gets its own RequestSender running on the component's ioScope.
     */
    override fun videoTracker(
        assetUri: String,
        tracking: TrackingInfo,
        diagnosticReporter: DiagnosticReporter
    ): ImpressionTracker =
        ImpressionTracker(assetUri, tracking, createRequestSender(diagnosticReporter))

    override fun holder(diagnosticReporter: DiagnosticReporter): ViewHolderFactory =
        HttpViewHolderFactory(createEventDispatcher(diagnosticReporter))
}
