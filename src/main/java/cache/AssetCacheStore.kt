package cache

import app.telemetry.PublisherSignalsEventFactory
import core.SdkSessionRepository
import core.ViewFactory

/** The session's asset cache store: the session, where its events go and how they are made. */
internal class AssetCacheStore(
    val sessionRepository: SdkSessionRepository,
    val eventSink: ViewFactory,
    val eventFactory: PublisherSignalsEventFactory,
)
