/*
 * Declares builders for the ad load and render pipeline. The load and bid use cases take the same
 * SessionSource and EventSender types that NetworkComponent.getAdRepository and
 * ServiceRegistry.getEventSender return, and the frame handler and frame binder both take a
 * FrameSource, the type getNativeAdLoader returns.
 */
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

public interface AdRendererFactory {
    LoadAdUseCase createLoadAdUseCase(SessionSource sessionSource, DiagnosticReporter reporter);

    BidTokenFetcher createBidTokenFetcher(AdnAdPlacement placement);

    FetchBidUseCase createFetchBidUseCase(EventSender eventSender, DiagnosticReporter reporter);

    EventSink createEventSink();

    FrameHandler createFrameHandler(FrameSource frameSource);

    FrameBinder createFrameBinder(FrameSource frameSource);

    ViewRenderer createViewRenderer();
}
