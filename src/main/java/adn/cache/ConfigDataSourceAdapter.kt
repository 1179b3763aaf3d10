/*
 * Presents an SdkState as a ConfigRepository. Every getter and setter passes straight through to
 * the state, with no caching or checks, so callers see each change at once.
 */
package adn.cache

import app.device.SdkState
import app.config.InitConfig
import app.config.TcfMode
import io.adn.sdk.publisher.AdnMediationType
import repository.ConfigRepository

class ConfigDataSourceAdapter(private val dataSource: SdkState) : ConfigRepository {
    override fun getMediationType(): AdnMediationType = dataSource.mediationType

    override fun getInitConfig(): InitConfig = dataSource.config

    override fun getConsentMode(): TcfMode = dataSource.consentMode

    override fun isAutoInitEnabled(): Boolean = dataSource.isAutoInitEnabled

    /**
     * Test mode is read from the state's ready flag, the same flag that setTestModeEnabled writes.
     */
    override fun isTestMode(): Boolean = dataSource.isReady

    fun setSdkEnabled(enabled: Boolean) {
        dataSource.setSdkEnabled(enabled)
    }

    fun setMediationType(value: AdnMediationType) {
        dataSource.mediationType = value
    }

    /**
     * The key and value reach applySetting exactly as given.
     */
    fun putConfigValue(key: String, value: Any) {
        dataSource.applySetting(key, value)
    }

    fun setTestModeEnabled(enabled: Boolean) {
        dataSource.setReady(enabled)
    }
}
