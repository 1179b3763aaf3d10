/*
 * Loads one native ad for an activity and passes its events to a fullscreen listener. load runs in
 * a main-thread scope and fetches and binds the bid within the request's timeout. onLoaded then
 * builds the view model through AppComponentHolder and starts collecting its events; on error,
 * onLoadFailed reports it instead. destroy cancels both jobs and releases the model, after which
 * the renderer and metadata are null.
 */
package adview

import ad.nativeview.MetadataNativeAd
import ad.nativeview.NativeAdViewModel
import ads.creative.Ad
import ads.creative.AdEvent
import android.app.Activity
import app.reporting.DiagnosticReporter
import app.telemetry.DiagnosticEventBuilder
import di.AppComponentHolder
import errors.AdError
import errors.AdErrorFactory
import errors.ErrorCode
import fullscreen.FullscreenAdView
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnAdRequest
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnNativeAdRenderer
import io.adn.sdk.publisher.AdnNativeInteractionHandler
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import io.adn.sdk.publisher.timeoutMs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import logging.Logger
import usecase.FetchBidUseCase
import usecase.FrameBinder
import usecase.FrameHandler

/**
 * The native ad view of one activity: fetches the bid, reads it into a native ad with its assets
 * cached, builds the ad's view model through the component, and passes its events to the listener.
 */
class ActivityAdView internal constructor(
    private val activity: Activity,
    private val fetchBidUseCase: FetchBidUseCase,
    private val frameBinder: FrameBinder,
    private val frameHandler: FrameHandler,
    private val diagnosticReporter: DiagnosticReporter,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) : FullscreenAdView {
    private var listener: AdnFullscreenAdListener? = null
    /**
     * Set by the first load and never cleared, so it also blocks any load after destroy.
     */
    private var loadJob: Job? = null
    private var eventsJob: Job? = null
    private var ad: Ad? = null
    private var nativeAd: NativeAdViewModel? = null
    private var adInfo: AdnAdInfo? = null
    /**
     * One diagnostic event per view, started when load begins and finished by either onLoaded or
     * onLoadFailed.
     */
    private val loadingEvent = DiagnosticEventBuilder.AdLoadingEvent()

    override fun setListener(listener: AdnFullscreenAdListener?) {
        // The listener is read at each callback rather than captured, so one set after load still
        // gets later events.
        this.listener = listener
    }

    override fun load(request: AdnAdRequest, inAppBrowserLauncher: AdnInAppBrowserLauncher?) {
        // One load per view.
        if (loadJob != null) return
        loadJob = scope.launch {
            diagnosticReporter.reportStart(loadingEvent)
            try {
                // The timeout covers both the bid fetch and the frame binding; the bid is kept to
                // supply the bid id for the ad info.
                val (bid, loaded) = withTimeout(request.timeoutMs) {
                    val bid = fetchBidUseCase.execute(request)
                    bid to frameBinder.bind(frameHandler.handle(bid))
                }
                onLoaded(AdnAdInfo(AdnAdPlacement.NATIVE, bid.entry().bidId), loaded, inAppBrowserLauncher)
            } catch (timeout: TimeoutCancellationException) {
                // Reached because TimeoutCancellationException, a subclass of
                // CancellationException, is caught before the broader catch below; with the order
                // swapped, a timeout would be rethrown instead of reported as LoadTimeout.
                onLoadFailed(AdError(ErrorCode.LoadTimeout))
            } catch (cancelled: CancellationException) {
                // Cancellation, for example from destroy, is rethrown rather than reported as a
                // load failure.
                throw cancelled
            } catch (throwable: Throwable) {
                Logger.error("ActivityAdView", throwable)
                // Any other error, such as a failed fetch or bind, becomes an AdError through the
                // factory.
                onLoadFailed(AdErrorFactory.create(throwable))
            }
        }
    }

    /**
     * Null until onLoaded runs, and again after destroy.
     */
    override fun getRenderer(): AdnNativeAdRenderer? = nativeAd

    /**
     * Builds a new wrapper around the loaded ad on each call.
     */
    override fun getMetadata(): AdnNativeAdRenderer? = ad?.let { MetadataNativeAd(it) }

    override fun bindInteractionHandler(interactionHandler: AdnNativeInteractionHandler) {
        // Does nothing while no model is loaded, so it only takes effect after onAdLoaded.
        nativeAd?.bindInteractionHandler(interactionHandler)
    }

    /**
     * Leaves adInfo and the listener in place; only the jobs, the model and the ad are released.
     */
    override fun destroy() {
        loadJob?.cancel()
        eventsJob?.cancel()
        nativeAd?.destroy()
        nativeAd = null
        ad = null
    }

    private fun onLoaded(info: AdnAdInfo, loaded: Ad, inAppBrowserLauncher: AdnInAppBrowserLauncher?) {
        // The component builds the view model from the activity, the ad, the optional in-app
        // browser launcher and the reporter.
        val model = AppComponentHolder.get().createBrowserLauncher(activity, loaded, inAppBrowserLauncher, diagnosticReporter)
        ad = loaded
        nativeAd = model
        adInfo = info
        // Every AdEvent.Closed maps to onAdClosed whatever its skipped flag, so nothing here
        // decides a reward.
        eventsJob = scope.launch {
            model.getFlow().collect { event ->
                when (event) {
                    AdEvent.Impression -> listener?.onAdImpression(adInfo)
                    AdEvent.Click -> listener?.onAdClicked(adInfo)
                    is AdEvent.Closed -> listener?.onAdClosed(adInfo)
                }
            }
        }
        // Event collection has already started and success is reported to diagnostics before the
        // listener learns of the ad.
        diagnosticReporter.reportSuccess(loadingEvent)
        listener?.onAdLoaded(info)
    }

    /**
     * Reports the failure to diagnostics first, then to the listener as its public error type.
     */
    private fun onLoadFailed(error: AdError) {
        diagnosticReporter.reportFailure(loadingEvent, error)
        listener?.onAdLoadFailed(error.toAdnError())
    }
}
