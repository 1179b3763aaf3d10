/*
 * Provides the session's tracking and diagnostic objects. One session start time and one generated
 * id are fixed when the provider is built, and they are copied into every CacheReporter it
 * returns. The EventPipeline and the DiagnosticEventReporter are each built lazily, at most once,
 * and then shared. Header stores, tracking delegates, request senders and impression trackers are
 * new on every call.
 */
package belrarex

import core.ViewBinder
import logging.Logger
import ads.creative.VastLinearTracking
import app.ads.SessionPayloadBuilder
import app.reporting.DiagnosticReporter
import app.reporting.NoOpReporter
import telemetry.EventFields
import adn.cache.EventPipeline
import tracking.HttpHeaderStore
import tracking.ImpressionTracker
import tracking.RequestSender
import util.BooleanToInt
import util.DateUtils
import adn.cache.DiagnosticEventReporter
import app.ads.EventBodyBuilder
import app.reporting.CacheReporter
import app.repository.PendingQueue
import core.ViewFactory
import di.AppComponentHolder
import domain.Tracker
import core.AdRenderer
import adn.cache.TrackingDelegate
import core.TrackerSink

internal class SessionProvider : ViewComponent {

    private val sessionStart: String = DateUtils.utcNow()
    private val sdkId = BooleanToInt.generateUuid()
    private val tracker = lazy { createSessionRecorder() }
    private val resolver = lazy { createVerificationPolicy() }

    private fun createRequestSender(diagnosticReporter: DiagnosticReporter): RequestSender =
        RequestSender(AppComponentHolder.get().ioScope, diagnosticReporter)

    private fun createVerificationPolicy(): DiagnosticEventReporter =
        DiagnosticEventReporter(AppComponentHolder.get().remoteFetcher, EventBodyBuilder())

    private fun getResolver(): Tracker = resolver.value

    /**
     * Debug counts as enabled if either the Logger flag or the default tracking settings' debug
     * flag is set.
     */
    private fun isDebugEnabled() = Logger.debugEnabled || TrackingDefaults.getDefaultSettings().debug

    private fun createSessionRecorder(): EventPipeline {
        val component = AppComponentHolder.get()
        return EventPipeline(
            component.remoteFetcher,
            SessionPayloadBuilder(
                component.appInfo,
                component.sessionRepository,
                component.advertisingIds
            ),
            component.privacy,
            SharedFactories.getLogSink(),
            SharedFactories.getHttpFactory(),
            component.diagnosticReporter,
            PendingQueue()
        )
    }

    /**
     * The view factory is the lazily built EventPipeline, so the first call assembles it from the
     * component and later calls return that same instance.
     */
    override fun getViewFactory(): ViewFactory = tracker.value

    // Diagnostics are only reported remotely while debugging is enabled.
    override fun getDiagnosticReporter(): DiagnosticReporter {
        // The check runs on every call. Enabling debug later makes the next call return a
        // CacheReporter, while reporters already handed out keep their kind.
        if (isDebugEnabled()) {
            // The first reporter built in debug mode creates the DiagnosticEventReporter, and
            // every later CacheReporter shares it.
            val eventBuffer = getResolver()
            val fields = EventFields()
            fields.sessionStart = sessionStart
            fields.sdkId = sdkId
            fields.environment = TrackingDefaults.getDefaultSettings().config.environment
            val metricsRepository = AppComponentHolder.get().deviceMetrics
            return CacheReporter(eventBuffer, fields, metricsRepository)
        }
        return NoOpReporter()
    }

    /**
     * Every call builds a new header store over the component's tracker.
     */
    override fun createNativeAdTracker(diagnosticReporter: DiagnosticReporter): ViewBinder =
        HttpHeaderStore(AppComponentHolder.get().impressionTracker)

    override fun createVideoTracker(
        assetUri: String,
        tracking: VastLinearTracking,
        diagnosticReporter: DiagnosticReporter
    ): AdRenderer =
        ImpressionTracker(assetUri, tracking, createRequestSender(diagnosticReporter))

    override fun createTrackerSink(diagnosticReporter: DiagnosticReporter): TrackerSink =
        TrackingDelegate(AppComponentHolder.get().impressionTracker)
}
