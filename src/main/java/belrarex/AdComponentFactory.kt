/*
 * Builds the bid token fetcher, view renderer and use cases for loading, bidding and frames,
 * fetching their collaborators from the component returned by AppComponentHolder.get() on each
 * call rather than keeping them. Callers pass in the loaders and diagnostic reporter for the load,
 * bid and frame use cases. The bid token fetcher and view renderer instead use the component's own
 * diagnosticReporter. createViewRenderer fans out to the private helpers, each of which builds one
 * new collaborator. So every renderer gets its own event sink, recorder, clock, OMID session,
 * tracking session and network config, while all renderers share the component's impression
 * tracker and view factory.
 */
package belrarex

import core.EventSender as BidFetcherRepository
import core.FrameSource as AdFrameLoader
import core.SessionSource as AdLoader
import di.AppComponentHolder
import io.adn.sdk.publisher.AdnAdPlacement
import app.reporting.DiagnosticReporter
import usecase.BidTokenFetcher
import usecase.Clock
import usecase.EventRecorder
import usecase.EventReporter
import usecase.EventSink
import usecase.FetchBidUseCase
import usecase.FrameBinder
import usecase.FrameHandler
import usecase.LoadAdUseCase
import usecase.NetworkConfig
import usecase.OmidSession
import usecase.TrackingSession
import usecase.ViewRenderer
import webview.OmidPartner

/**
 * Builds the ad loading, bidding and rendering use cases from the shared component.
 */
internal class AdComponentFactory : AdRendererFactory {

    override fun createBidTokenFetcher(placement: AdnAdPlacement): BidTokenFetcher {
        val component = AppComponentHolder.get()
        val diagnosticReporter = component.diagnosticReporter
        // The placement is reported on every call, so building two fetchers for the same placement
        // reports it twice.
        diagnosticReporter.reportPlacement(placement)
        return BidTokenFetcher(
            placement,
            component.createEventSink(),
            component.eventUploader,
            diagnosticReporter
        )
    }

    override fun createViewRenderer(): ViewRenderer {
        val component = AppComponentHolder.get()
        val diagnosticReporter = component.diagnosticReporter
        // The diagnosticReporter read above goes both to the renderer and to the OMID and tracking
        // sessions built for it, so all three report through one instance.
        return ViewRenderer(
            component.createEventSink(),
            createEventRecorder(),
            createClock(),
            createOmidSession(diagnosticReporter),
            createTrackingSession(diagnosticReporter),
            createNetworkConfig(),
            component.impressionTracker,
            SharedFactories.getResponseFactory(),
            createDeviceInfo(),
            component.viewFactory,
            diagnosticReporter
        )
    }

    override fun createLoadAdUseCase(
        adLoader: AdLoader,
        diagnosticReporter: DiagnosticReporter
    ): LoadAdUseCase = LoadAdUseCase(adLoader, diagnosticReporter)

    /**
     * The sink comes from this factory's createEventSink, so each use case gets a new sink over
     * the shared privacy repository.
     */
    override fun createFetchBidUseCase(
        bidFetcherRepository: BidFetcherRepository,
        diagnosticReporter: DiagnosticReporter
    ): FetchBidUseCase = FetchBidUseCase(
        createEventSink(),
        bidFetcherRepository,
        diagnosticReporter
    )

    /**
     * This does not touch the component, so the handler depends only on the loader the caller
     * passes in.
     */
    override fun createFrameHandler(
        adLoader: AdFrameLoader
    ): FrameHandler = FrameHandler(adLoader)

    override fun createFrameBinder(
        adLoader: AdFrameLoader
    ): FrameBinder = FrameBinder(adLoader)

    /**
     * Every call returns a new EventSink. All of them share the component's single privacy repository.
     */
    override fun createEventSink(): EventSink {
        return EventSink(AppComponentHolder.get().privacyRepository)
    }

    /**
     * The response cache given here is the same component instance that createTrackingSession
     * passes on, so network config and tracking session read one cache.
     */
    private fun createNetworkConfig(): NetworkConfig {
        val component = AppComponentHolder.get()
        return NetworkConfig(
            component.fileLoader,
            component.networkStatusService,
            component.responseCache
        )
    }

    private fun createEventRecorder(): EventRecorder {
        val component = AppComponentHolder.get()
        return EventRecorder(component.sessionRepository)
    }

    /**
     * The script location is a literal fixed in this method, and the version comes from
     * component.omidVersion. Nothing here keeps the two in step.
     */
    private fun createOmidSession(diagnosticReporter: DiagnosticReporter): OmidSession {
        val component = AppComponentHolder.get()
        return OmidSession(
            partner = OmidPartner(component.context),
            omidVersion = component.omidVersion,
            scriptUrl = "https://framework.sdk-vendor.example/omid/android/1.5.2/omsdk-v1.js",
            diagnosticReporter = diagnosticReporter
        )
    }

    /**
     * Each renderer gets its own Clock, built over the component's shared asset cache store.
     */
    private fun createClock(): Clock {
        return Clock(AppComponentHolder.get().assetCacheStore)
    }

    /**
     * It returns an EventReporter over the component's configFetcher. The renderer receives it in
     * its device info position.
     */
    private fun createDeviceInfo(): EventReporter {
        return EventReporter(AppComponentHolder.get().configFetcher)
    }

    /**
     * It shares the component's configFetcher with createDeviceInfo.
     */
    private fun createTrackingSession(diagnosticReporter: DiagnosticReporter): TrackingSession {
        val component = AppComponentHolder.get()
        return TrackingSession(
            component.configFetcher,
            component.responseCache,
            diagnosticReporter
        )
    }
}
