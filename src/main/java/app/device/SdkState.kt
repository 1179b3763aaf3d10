/*
 * Holds the SDK's mutable runtime state: the current InitConfig, the mediation type, and the ready
 * and enabled flags. Consent mode and auto-init are not stored here; they are read straight from
 * SdkParameters. applySetting passes string-keyed settings on to SdkParameters.
 */
package app.device

import app.config.InitConfig
import app.config.SdkParameters
import app.config.TcfMode
import app.defaults.defaultConfigEntries
import app.util.toNumber
import io.adn.sdk.publisher.AdnMediationType
import kotlin.random.Random

class SdkState(
    private val sdkParameters: SdkParameters = SdkParameters()
) {
    // The first flag is switched on for roughly 5% of instances.
    var config: InitConfig = InitConfig(
        Random.nextInt(100) < 5,
        true,
        true,
        300,
        entries = defaultConfigEntries()
    )
    var mediationType = AdnMediationType.NONE
    var isReady = false
        private set
    private var isSdkEnabled = false

    val consentMode: TcfMode
        get() = sdkParameters.tcfMode

    val isAttributionEnabled: Boolean
        get() = config.isAttributionEnabled

    val isAutoInitEnabled: Boolean
        get() = sdkParameters.isAutoInitEnabled

    fun setReady(value: Boolean) {
        isReady = value
    }

    fun setSdkEnabled(value: Boolean) {
        isSdkEnabled = value
    }

    /**
     * Unknown keys do nothing.
     */
    fun applySetting(key: String, value: Any) {
        when (key) {
            "enable_self_attribution_tracking" -> {
                // A value that is not a Boolean is ignored.
                if (value is Boolean) sdkParameters.setSelfAttributionTracking(value)
            }

            "tcf_mode" -> {
                // The value goes through toNumber and then toInt, so a fractional number is
                // truncated. If toNumber yields null, the TCF mode stays as it was.
                value.toNumber()?.toInt()?.let { sdkParameters.updateTcfMode(TcfMode.fromValue(it)) }
            }
        }
    }
}
