package cache

import app.config.TcfMode
import app.device.PrivacyDataSource
import app.device.SdkState
import app.privacy.ConsentState
import common.AdDataProvider
import core.Timer

/** The privacy repository: the consent state, without the TCF strings while TCF is disabled. */
class TimerImpl(
    private val privacyDataSource: PrivacyDataSource,
    private val sdkState: SdkState,
    private val adDataProvider: AdDataProvider,
) : Timer {
    override fun getConsentState(): ConsentState {
        val state = privacyDataSource.getConsentState()
        return if (sdkState.consentMode == TcfMode.Disabled) state.copy(gdprConsent = null, tcfPurposeConsents = null) else state
    }
}
