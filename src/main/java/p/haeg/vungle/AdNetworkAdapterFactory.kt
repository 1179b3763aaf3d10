/*
 * Builds the adapter for a Vungle-mediated ad. It picks a data collector by whether the params
 * describe a native ad, then stores that collector on the params and attaches the ad to it. The
 * adapter class is then chosen by the collector's reported data type: JSON data gets the JSON
 * adapter, and every other type gets the default one.
 */
package p.haeg.vungle

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdDataType
import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class AdNetworkAdapterFactory : AdNetworkFactory {

    override fun createAdapter(adNetworkParams: AdNetworkParams): AdNetworkAdapter {
        val collector: AdDataCollector = if (adNetworkParams.isNativeAd()) {
            MediatedAdDataCollector(
                adNetworkParams.mediatorExtraData.mediatorSdk,
                AdFormat.BANNER,
                MacroKeyConfig(VungleMacroKey.GAM_NATIVE_JSON)
            )
        } else {
            GamBannerDataCollector(
                AdSdkRegistry.getInstance().getConfig(AdSdk.GAM, AdFormat.BANNER) as GamBannerConfig,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                AdFormat.BANNER,
                VungleMacroKey.GAM_BANNER
            )
        }
        // The collector is set on the params before either adapter is constructed from them.
        adNetworkParams.setAdDataCollector(collector)
        // The WeakReference alone does not keep the ad reachable.
        collector.attachAd(WeakReference<Any>(adNetworkParams.getAd()))
        return when (collector.getAdDataType()) {
            AdDataType.JSON -> JsonAdNetworkAdapter(adNetworkParams)
            else -> DefaultAdNetworkAdapter(adNetworkParams)
        }
    }
}
