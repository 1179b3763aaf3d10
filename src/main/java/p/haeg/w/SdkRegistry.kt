package p.haeg.w

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import java.util.concurrent.ConcurrentHashMap

/** What the verification engine registers: each ad SDK's protocol, and why ads can't be verified now. */
object SdkRegistry {
    private val adNetworkProtocols = ConcurrentHashMap<AdSdk, AdNetworkProtocol>()

    @Volatile
    private var notVerifyReason: String? = null

    fun getAdNetworkProtocols(): MutableMap<AdSdk, AdNetworkProtocol> = adNetworkProtocols

    fun getNotVerifyReason(): String? = notVerifyReason

    fun setNotVerifyReason(reason: String?) {
        notVerifyReason = reason
    }
}

/** How the engine reads an ad SDK's ads, such as which ad network won an ad unit's auction. */
fun interface AdNetworkProtocol {
    fun getWinningBid(configId: String, adFormat: AdFormat, ad: Any): WinningBid?
}

class WinningBid(private val adNetwork: AdSdk) {
    fun getAdNetwork(): AdSdk = adNetwork
}
