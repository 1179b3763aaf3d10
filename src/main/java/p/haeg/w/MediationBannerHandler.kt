package p.haeg.w

import com.appharbr.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.lang.ref.WeakReference

/**
 * Base of the handlers that sit between a mediated banner and its listeners: it holds the view,
 * the reporting and the mediation request's listener; the handler takes the app's listener from
 * the view and puts its own in its place.
 */
abstract class MediationBannerHandler<T>(mediationParams: MediationParams) {
    protected val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    protected val eventReporter = EventReporter()
    protected val mediationRequest: MediationRequest? = mediationParams.mediationRequest
    protected val ahListener: Any? = mediationParams.ahListener

    @Suppress("UNCHECKED_CAST")
    protected val viewRef: WeakReference<T> = WeakReference(mediationParams.adView as T)

    /** The mediation request's listener, set up by a load. */
    protected var adListener: MediationAdListener? = null
    protected var creativeId: String? = null

    abstract fun getInternalAdListener(): Any

    abstract fun onAdHidden()

    abstract fun onAdReady(ad: Any?)

    protected abstract fun buildMediationInfo(view: T, creativeId: String?, excludedData: Any?): MediationAdInfo

    protected abstract fun resolveExternalListener()

    protected abstract fun attachInternalListener()

    protected fun initialize() {
        resolveExternalListener()
        attachInternalListener()
    }

    protected fun isAdFormatSupported(request: MediationRequest?, adFormat: AdFormat): Boolean =
        request?.adFormat == adFormat

    /** Reports the loaded ad for verification; the request's listener then hears of its display and clicks. */
    protected fun notifyAdLoaded(ad: T, mediationInfo: MediationAdInfo, adapterName: String) {
        eventReporter.reportAdLoaded(mediationInfo, adapterName)
        adListener = mediationRequest?.adListener
    }

    open fun clearState() {
        adListener = null
        creativeId = null
    }
}
