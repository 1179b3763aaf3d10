package repository

import app.config.InitConfig
import app.config.TcfMode
import io.adn.sdk.publisher.AdnMediationType

/** The SDK's settings and init config as the session tracker and bid token read them. */
interface ConfigRepository {
    fun getMediationType(): AdnMediationType

    fun getInitConfig(): InitConfig

    fun getConsentMode(): TcfMode

    fun isAutoInitEnabled(): Boolean

    fun isTestMode(): Boolean
}
