/*
 * Drives one fullscreen ad through a single load and show: load fetches a bid, loads the ad from
 * it on the coroutine scope, and races that work against a timeout. The atomic state is the shared
 * gate, and load, show and both load outcomes move it with compareAndSet, so a step runs only from
 * its expected prior state. A successful load builds the ad instance and its info, show presents
 * it and starts collecting its events, and a close event or a load failure ends in destroy.
 * Because load starts only from None, each instance loads at most once.
 */
package ads.fullscreen

import ads.creative.AdAssetUtils
import ads.creative.AdEvent
import ads.creative.LoadResult
import ads.creative.LoadState
import ads.creative.RewardChecker
import android.app.Activity
import app.fullscreen.scene.FullscreenAdInstance
import app.reporting.DiagnosticReporter
import app.telemetry.DiagnosticEventBuilder
import errors.AdError
import errors.AdErrorFactory
import errors.ErrorCode
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnAdRequest
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.timeoutMs
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import util.BooleanToInt
import util.TimeoutHandler
import usecase.FetchBidUseCase
import usecase.LoadAdUseCase
import di.AppComponentHolder

/**
 * Handles the load and show lifecycle of a [AdnAdPlacement] ad.
 *
 * Responsibilities:
 * - Delegates bid fetching and ad loading to [FetchBidUseCase] and [LoadAdUseCase]
 * - Manages state machine transitions (None → Loading → LoadSuccess/LoadFailure → Showing → Destroyed)
 * - Runs a load timeout
 * - Observes ad show events and dispatches them to [AdnFullscreenAdListener]
 */
class FullscreenAdHandler internal constructor(
    private val activity: Activity,
    private val placement: AdnAdPlacement,
    private val fetchBidUseCase: FetchBidUseCase,
    private val loadAdUseCase: LoadAdUseCase,
    private val diagnosticReporter: DiagnosticReporter,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) : AdnFullscreenAd {
    private var listener: AdnFullscreenAdListener? = null
    private var ad: FullscreenAdInstance? = null
    private var adInfo: AdnAdInfo? = null
    private val state = AtomicReference(LoadState.None)
    private val timeoutHandler = TimeoutHandler()
    private val loadingEvent = DiagnosticEventBuilder.AdLoadingEvent()

    override val uuid: String = BooleanToInt.generateUuid()

    override val isReady: Boolean get() = state.get() == LoadState.LoadSuccess

    override fun load(request: AdnAdRequest) {
        // Any second call, or a call after destroy, returns here without loading or notifying the
        // listener.
        if (!state.compareAndSet(LoadState.None, LoadState.Loading)) return

        Logger.info("Loading ${placement.value} ad...")
        // The timeout and the load result race; whichever first moves the state out of Loading
        // wins, and the other is dropped by the compareAndSet in its handler.
        timeoutHandler.start(request.timeoutMs) {
            onLoadTimeout()
        }

        scope.launch {
            runCatching {
                val bid = fetchBidUseCase.execute(request)
                diagnosticReporter.reportEvent(loadingEvent)
                loadAdUseCase.load(activity, bid)
            }.onSuccess { loadResult ->
                onLoadSuccess(loadResult)
            }.onFailure { throwable ->
                diagnosticReporter.reportEvent(loadingEvent)
                Logger.error("FullscreenAdHandler", throwable)
                onLoadFailure(AdErrorFactory.create(throwable))
            }
        }
    }

    override fun show() {
        // Show runs only from LoadSuccess; onAdShown is sent to the listener before the ad is
        // shown.
        if (!state.compareAndSet(LoadState.LoadSuccess, LoadState.Showing)) return

        listener?.onAdShown(adInfo)
        ad?.show(activity)
        observeAdEvents()
    }

    override fun setListener(adnFullscreenAdListener: AdnFullscreenAdListener?) {
        listener = adnFullscreenAdListener
    }

    override fun destroy() {
        // A second call returns here, so the ad is destroyed at most once along this path.
        if (state.get() == LoadState.Destroyed) return

        state.set(LoadState.Destroyed)
        ad?.destroy()
        ad = null
        adInfo = null
    }

    private fun observeAdEvents() {
        // With no ad instance, no events are collected and the listener gets no impression, click
        // or close.
        ad?.events()?.let { events ->
            scope.launch {
                events.collect { event -> dispatchEvent(event) }
            }
        }
    }

    private fun dispatchEvent(event: AdEvent) {
        when (event) {
            AdEvent.Impression -> listener?.onAdImpression(adInfo)
            AdEvent.Click -> listener?.onAdClicked(adInfo)
            is AdEvent.Closed -> {
                // A reward is reported only for the REWARDED placement when RewardChecker accepts
                // the close event, and always before onAdClosed.
                if (placement == AdnAdPlacement.REWARDED && RewardChecker.isRewarded(event)) {
                    listener?.onAdRewarded(adInfo)
                }
                notifyClosed()
            }
        }
    }

    private fun notifyClosed() {
        listener?.onAdClosed(adInfo)
        // Destroying on close leaves the state Destroyed, so isReady stays false and load cannot
        // run again.
        destroy()
    }

    private fun onLoadSuccess(loadResult: LoadResult) {
        // If the timeout already won, the state is no longer Loading, so this late result builds
        // no ad and sends no callback.
        if (!state.compareAndSet(LoadState.Loading, LoadState.LoadSuccess)) return

        timeoutHandler.cancel()
        ad = AppComponentHolder.get().createBrowser(activity, loadResult, diagnosticReporter)
        val info = AdAssetUtils.toAdnInfo(loadResult)
        adInfo = info
        listener?.onAdLoaded(info)
        diagnosticReporter.reportSuccess(loadingEvent)
        Logger.info("${placement.value} ad loaded successfully")
    }

    private fun onLoadFailure(error: AdError) {
        // This guard keeps a timeout that fires after a successful load from reporting a failure.
        if (!state.compareAndSet(LoadState.Loading, LoadState.LoadFailure)) return

        timeoutHandler.cancel()
        listener?.onAdLoadFailed(error.toAdnError())
        diagnosticReporter.reportFailure(loadingEvent, error)
        Logger.info("Failed to load ${placement.value} ad: ${error.message}")
        // For example, a timeout moves the state Loading to LoadFailure and then to Destroyed, so
        // a later load or show on this instance does nothing.
        destroy()
    }

    private fun onLoadTimeout() {
        onLoadFailure(AdError(ErrorCode.LoadTimeout))
    }
}
