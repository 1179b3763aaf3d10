/*
 * Picks an adapter for an ad object. An AdMetaLoader is attached to the ad object, its result
 * replaces adNetworkParams.adObject, and isFullScreen chooses AdWebAdapter or AdDefaultAdapter.
 */
package p.haeg.vungle

import java.lang.ref.WeakReference

class AdNetworkFactoryImpl : AdNetworkFactory {
    override fun createAdNetworkAdapter(adNetworkParams: AdNetworkParams): AdNetworkAdapter {
        val loader = AdMetaLoader(adNetworkParams)
        loader.attachAdView(WeakReference(adNetworkParams.adObject))
        adNetworkParams.adObject = loader.getResult()

        return if (loader.isFullScreen()) {
            AdWebAdapter(adNetworkParams)
        } else {
            AdDefaultAdapter(adNetworkParams)
        }
    }
}
