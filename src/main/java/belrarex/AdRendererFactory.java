package belrarex;

import io.adn.sdk.publisher.AdnAdPlacement;

import app.reporting.DiagnosticReporter;

import core.EventSender;
import core.FrameSource;
import core.SessionSource;

import usecase.BidTokenFetcher;
import usecase.EventSink;
import usecase.FetchBidUseCase;
import usecase.FrameBinder;
import usecase.FrameHandler;
import usecase.LoadAdUseCase;
import usecase.ViewRenderer;

/**
 * Method names do not match return types: createPlacementRenderer returns a BidTokenFetcher,
 * createAdLoader a FetchBidUseCase and createTrackingSession a LoadAdUseCase.
 */
public interface AdRendererFactory {
    LoadAdUseCase createTrackingSession(SessionSource sessionSource, DiagnosticReporter reporter);

    BidTokenFetcher createPlacementRenderer(AdnAdPlacement placement);

    FetchBidUseCase createAdLoader(EventSender eventSender, DiagnosticReporter reporter);

    EventSink createEventSink();

    FrameHandler createFrameHandler(FrameSource frameSource);

    FrameBinder createFrameBinder(FrameSource frameSource);

    ViewRenderer createViewRenderer();
}
