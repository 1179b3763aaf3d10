package usecase

import app.reporting.DiagnosticReporter
import core.AdSignalsCollector
import core.FileLoader
import core.ImpressionTracker
import core.ResponseCache
import core.Timer
import core.ViewFactory
import adn.cache.ConfigDataSourceAdapter
import network.NetworkStatusService
import webview.OmidPartner

/** What ad requests are shaped by: the privacy repository's consent state. */
class EventSink(val privacy: Timer)

/** Reads the remote config for the renderer. */
class EventReporter(val configFetcher: AdSignalsCollector)

/** The network parts a renderer loads with: the file loader, the connection state and the response cache. */
class NetworkConfig(val fileLoader: FileLoader, val networkStatus: NetworkStatusService, val responseCache: ResponseCache)

/** One OMID measurement session: the partner, the OMID version and the OMSDK script it loads. */
class OmidSession(val partner: OmidPartner, val omidVersion: String, val scriptUrl: String, val diagnosticReporter: DiagnosticReporter)

/** A tracking session over the remote config and the response cache. */
class TrackingSession(val configFetcher: AdSignalsCollector, val responseCache: ResponseCache, val diagnosticReporter: DiagnosticReporter)

/** The renderer's parts, as the factory builds them for each renderer. */
internal class ViewRenderer(
    val eventSink: EventSink,
    val eventRecorder: EventRecorder,
    val clock: Clock,
    val omidSession: OmidSession,
    val trackingSession: TrackingSession,
    val networkConfig: NetworkConfig,
    val impressionTracker: ImpressionTracker,
    val config: ConfigDataSourceAdapter,
    val eventReporter: EventReporter,
    val viewFactory: ViewFactory,
    val diagnosticReporter: DiagnosticReporter,
)
