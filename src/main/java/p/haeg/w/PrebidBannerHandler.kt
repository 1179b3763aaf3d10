/*
 * Adapts a Life360 Prebid BannerView to the mediation banner pipeline by attaching an internal
 * listener that forwards each callback to the mediation adListener and to the app's own listener.
 * On load, state is cleared and a coroutine verifies the SDK. It then either hands an embedded Ad
 * Manager view to a new GamBannerHandler when GAM won the bid, or reports the BannerView with its
 * size. Click and display callbacks launched with a scope first join that load job. clearState
 * resets the close flag, the GAM handler and the job together.
 */
package p.haeg.w

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.life360.ads.api.exceptions.AdException
import com.life360.ads.api.rendering.BannerView
import com.life360.ads.api.rendering.listeners.Life360BannerViewListener
import com.life360.ads.rendering.bidding.interfaces.BannerEventHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

class PrebidBannerHandler(
    private val mediationParams: MediationParams,
) : MediationBannerHandler<BannerView>(mediationParams) {
    /**
     * The load coroutine from onAdLoaded; click and display callbacks join it, and clearState
     * cancels it.
     */
    private var pendingJob: Job? = null
    /**
     * Lets onAdClosed forward at most once until a click, a new load or clearState sets it back to
     * false.
     */
    private var closedFlag = AtomicBoolean(false)
    private var externalListener: Life360BannerViewListener? = null

    // non-null only when the embedded banner is a GAM view and we’ve switched to GAM mediation
    private var gamHandler: GamBannerHandler? = null

    private var internalAdListener: Life360BannerViewListener =
        object : Life360BannerViewListener {
            override fun onAdClicked(bannerView: BannerView?) {
                // A click re-arms the close flag, so a later close is forwarded again.
                closedFlag.set(false)
                // With no coroutineScope the listeners are called at once on the caller's thread,
                // without waiting for the load job.
                coroutineScope?.launch(Dispatchers.Main) {
                    pendingJob?.join()
                    adListener?.onAdClicked()
                    externalListener?.onAdClicked(bannerView)
                } ?: run {
                    adListener?.onAdClicked()
                    externalListener?.onAdClicked(bannerView)
                }
            }

            override fun onAdClosed(bannerView: BannerView?) {
                if (!closedFlag.getAndSet(true)) {
                    adListener?.onAdClosed()
                    externalListener?.onAdClosed(bannerView)
                }
            }

            override fun onAdDisplayed(ad: BannerView?) {
                coroutineScope?.launch(Dispatchers.Main) {
                    pendingJob?.join()
                    adListener?.onAdDisplayed(ad)
                    externalListener?.onAdDisplayed(ad)
                } ?: run {
                    adListener?.onAdDisplayed(ad)
                    externalListener?.onAdDisplayed(ad)
                }
            }

            override fun onAdFailed(
                ad: BannerView?,
                exception: AdException?,
            ) {
                // Failures reach only the external listener; the mediation adListener is not told.
                externalListener?.onAdFailed(ad, exception)
            }

            override fun onAdLoaded(ad: BannerView?) {
                // Cancels any earlier load job and clears a previous GAM handler before the new
                // job replaces pendingJob.
                clearState()
                pendingJob =
                    coroutineScope?.launch {
                        internalOnAdLoad(ad)
                        // Runs after internalOnAdLoad, including when it returned early, so the
                        // app hears of the load even for an unverified ad; with no scope, neither
                        // step runs.
                        withContext(Dispatchers.Main) { externalListener?.onAdLoaded(ad) }
                    }
            }

            override fun onLife360AdLoaded(ad: BannerView?) {
                // Unlike onAdLoaded, this starts no verification or mediation reporting.
                clearState()
                externalListener?.onLife360AdLoaded(ad)
            }
        }

    override fun getInternalAdListener(): Any = internalAdListener

    override fun onAdHidden() {}

    override fun onAdReady(ad: Any?) {}

    private suspend fun internalOnAdLoad(ad: Any?) {
        if (ad == null) return
        eventReporter.onAdLoad()
        // A not-verified ad stops here, so no mediation info or GAM redirect follows.
        if (reportIfNotVerified()) return

        when {
            // embedded banner (GAM) case
            !isNonGamWinner(ad) -> {
                val embedded = findEmbeddedBanner(ad)
                if (embedded != null) {
                    redirectToGam(embedded)
                    return
                }
            }
        }

        // Only a BannerView passes this cast; any other type throws ClassCastException.
        onBannerLoaded(ad as BannerView)
    }

    private fun onBannerLoaded(ad: BannerView) {
        val configId = getConfigId(ad)
        val mediationInfo = buildMediationInfo(ad, configId, null)

        // Size info is attached only when the bid response carries sizes.
        ad.bidResponse?.adUnitConfiguration?.sizes?.let {
            mediationInfo.setSizeInfo(
                AdSizeInfo(
                    AdFormat.BANNER,
                    C4.BannerSizes.width(it),
                    C4.BannerSizes.height(it),
                ),
            )
        }

        notifyAdLoaded(
            ad,
            mediationInfo,
            "Life360AdsSDK-appHarbrAdapter",
        )

        // When banner is not a supported format for the mediation request, adListener is replaced
        // by the request's own and told directly that the request's ad loaded.
        if (!isAdFormatSupported(mediationRequest, AdFormat.BANNER)) {
            mediationRequest?.let {
                adListener = it.adListener
                adListener?.onAdLoaded(it.ad)
            }
        }
    }

    private fun getConfigId(ad: BannerView?) = ad?.bidResponse?.adUnitConfiguration?.configId

    // Reads the banner held by the ad's event handler through reflection
    private fun findEmbeddedBanner(ad: Any): Any? {
        // A null at either step means there is no embedded view, and the caller falls back to the
        // BannerView path.
        val bannerEventHandler =
            ObjectCaster.cast(
                BannerEventHandler::class.java,
                ad,
                0,
            ) ?: return null

        val embeddedField =
            ReflectionUtils.findField(
                bannerEventHandler.javaClass,
                "embeddedBanner",
            ) ?: return null
        // Needed to read the field even when it is private.
        embeddedField.isAccessible = true

        return embeddedField.get(bannerEventHandler)
    }

    // True unless the winning bid for this banner came from GAM
    private fun isNonGamWinner(ad: Any?): Boolean {
        val result =
            SafeCallRunner.runSafely {
                if (ad != null) {
                    val adQualityAdNetworkProtocol =
                        SdkRegistry.getAdNetworkProtocols()[AdSdk.PREBID_LIFE360]

                    adQualityAdNetworkProtocol?.getWinningBid(
                        getConfigId((ad as? BannerView)) ?: "",
                        AdFormat.BANNER,
                        ad,
                    )?.getAdNetwork() != AdSdk.GAM
                } else {
                    false
                }
            }
        // A null from runSafely counts as a GAM winner, which sends the ad to the embedded-banner
        // lookup.
        return result ?: false
    }

    private suspend fun redirectToGam(embeddedBanner: Any) {
        // An embedded view that is not an AdManagerAdView returns silently; internalOnAdLoad has
        // already returned, so nothing is reported for this load.
        val gamView = ObjectCaster.cast(AdManagerAdView::class.java, embeddedBanner, 0) ?: return
        withContext(Dispatchers.Main) {
            // The copied params point adView at the GAM view, so the new handler tracks that view
            // on the main thread.
            val gamParams = mediationParams.copy(adView = gamView)
            gamHandler = GamBannerHandler(gamParams)
            gamHandler?.handleAd(gamView)
        }
    }

    override fun buildMediationInfo(
        view: BannerView,
        creativeId: String?,
        excludedData: Any?,
    ): MediationAdInfo {
        // onBannerLoaded passes the config id, so creativeId ends up holding the config id.
        this.creativeId = creativeId
        return MediationAdInfo(
            AdSdk.PREBID_LIFE360,
            view,
            AdFormat.BANNER,
            creativeId,
        )
    }

    override fun clearState() {
        super.clearState()
        closedFlag.set(false)
        // The old GAM handler is cleared before the reference is dropped.
        gamHandler?.clear()
        gamHandler = null
        pendingJob?.cancel()
        pendingJob = null
    }

    override fun resolveExternalListener() {
        try {
            // An explicit listenerObject wins; otherwise the view's field named BannerViewListener
            // is read. If an exception is thrown, externalListener keeps its prior value and the
            // error is reported.
            externalListener =
                mediationParams.listenerObject as? Life360BannerViewListener
                    ?: run {
                        viewRef.get()?.let { bannerView ->
                            val field = ReflectionUtils.lookupField(bannerView.javaClass, "BannerViewListener")
                            ReflectionUtils.readField<Any>(bannerView, field)
                                ?.let {
                                    it as? Life360BannerViewListener
                                }
                        }
                    }
        } catch (e: Exception) {
            ErrorReporter.report(ErrorType.MISSING_AD_LISTENER, "BannerViewListener is Missing from Life360 Prebid")
            ExceptionReporter.report(e)
        }
    }

    override fun attachInternalListener() {
        // Replaces the view's listener, so the app's listener is reached only through
        // externalListener.
        viewRef.get()?.setBannerListener(internalAdListener)
    }

    // Reports the banner as not verified when a reason is present; a failed check counts as not verified
    private fun reportIfNotVerified(): Boolean {
        // Returns true when a not-verify reason exists and the event was reported, and false when
        // there is no reason. The outer ?: true treats a null runSafely result as not verified.
        return SafeCallRunner.runSafely {
            SdkRegistry.getNotVerifyReason()?.let { errorMessage ->
                eventReporter.report(
                    NotVerifiedEvent(
                        AdFormat.BANNER,
                        mediationParams.creativeId.orEmpty(),
                        viewRef.get(),
                        AdSdk.NONE,
                        null,
                        ahListener,
                        errorMessage,
                    ),
                )
                true
            } ?: false
        } ?: true
    }

    init {
        // It sits after all property initializers, so internalAdListener and closedFlag already
        // exist when initialize runs.
        initialize()
    }
}
