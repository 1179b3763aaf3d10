/*
 * Builds the two activity-bound ad entry points from the shared component: a fullscreen handler
 * for a placement chosen by the caller, and a native ad view fixed to AdnAdPlacement.NATIVE. Each
 * reports its placement to the component's diagnosticReporter first. Each then receives a
 * fetch-bid use case over component.eventSender. The fullscreen handler also loads through
 * component.adRepository, and the native view receives a frame binder and a frame handler.
 */
package belrarex

import adview.ActivityAdView
import ads.fullscreen.FullscreenAdHandler
import android.app.Activity
import di.AppComponentHolder
import io.adn.sdk.publisher.AdnAdPlacement

/**
 * Factory creating activity-bound fullscreen ad handlers and native ad views.
 */
class AdViewFactory : ActivityBelraRex {

    override fun createActivityAdRenderer(
        activity: Activity,
        placement: AdnAdPlacement
    ): FullscreenAdHandler {
        val component = AppComponentHolder.get()
        val diagnosticReporter = component.diagnosticReporter
        // The placement is reported on every call, before any use case is built, and the same
        // reporter is then passed to each use case.
        diagnosticReporter.reportPlacement(placement)
        return FullscreenAdHandler(
            activity,
            placement,
            component.createFetchBidUseCase(
                component.eventSender,
                diagnosticReporter
            ),
            component.createLoadAdUseCase(
                component.adRepository,
                diagnosticReporter
            ),
            diagnosticReporter
        )
    }

    override fun createActivityAdView(
        activity: Activity
    ): ActivityAdView {
        val component = AppComponentHolder.get()
        val diagnosticReporter = component.diagnosticReporter
        diagnosticReporter.reportPlacement(AdnAdPlacement.NATIVE)
        // The frame binder and frame handler are built over the same native ad loader.
        return ActivityAdView(
            activity,
            component.createFetchBidUseCase(
                component.eventSender,
                diagnosticReporter
            ),
            component.createFrameBinder(component.nativeAdLoader),
            component.createFrameHandler(component.nativeAdLoader),
            diagnosticReporter
        )
    }
}
