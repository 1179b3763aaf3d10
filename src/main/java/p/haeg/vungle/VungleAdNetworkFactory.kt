/*
 * Same flow with Vungle types. A VungleAdLoader is attached to the ad object through a weak
 * reference, its result overwrites adObject, and isFullScreen chooses the full-screen adapter or
 * the native adapter.
 */
package p.haeg.vungle

import java.lang.ref.WeakReference

class VungleAdNetworkFactory : AdNetworkFactory {
    override fun createAdNetworkAdapter(adNetworkParams: AdNetworkParams): AdNetworkAdapter {
        val extractor = VungleAdLoader(adNetworkParams)
        extractor.attachAdView(WeakReference(adNetworkParams.adObject))
        adNetworkParams.adObject = extractor.getResult()

        return if (extractor.isFullScreen()) {
            VungleFullScreenAdapter(adNetworkParams)
        } else {
            VungleNativeAdapter(adNetworkParams)
        }
    }
}
