/*
 * Builds an init request from consent, app, device and advertising id sources, posts it to a
 * remote config endpoint and saves the response in RemoteConfigStore. fetchConfig reads the
 * consent state first, because it decides which request type is built and whether device fields
 * and advertising ids are read at all. getCachedConfig only reads the store and makes no network
 * call, returning loadConfig's result, which may be null.
 */
package adn.cache

import app.api.InitRequest
import app.config.InitConfig
import app.device.AdvertisingIdsDataSource
import app.device.AppInfoDataSource
import app.device.DeviceInfo
import app.device.RemoteConfigStore
import app.privacy.ConsentState
import core.AdSignalsCollector as ConfigFetcher
import core.Timer as PrivacyRepository
import remote.RemoteFetcher

class RemoteConfigFetcher(
    private val remoteDataSource: RemoteFetcher,
    private val cacheDataSource: RemoteConfigStore,
    private val appInfoDataSource: AppInfoDataSource,
    private val systemInfoDataSource: DeviceInfo,
    private val advertisingIdsDataSource: AdvertisingIdsDataSource,
    private val privacyRepository: PrivacyRepository,
) : ConfigFetcher {

    override suspend fun fetchConfig(): Unit {
        val consent = privacyRepository.getConsentState()
        val body = createInitRequestInternal(consent)
        // If postInit throws, saveResponse is not reached and the store is not written.
        val response = remoteDataSource.postInit("https://sdk-remote-config.example/v1/init", body)
        cacheDataSource.saveResponse(response)
    }

    override fun getCachedConfig(): InitConfig? = cacheDataSource.loadConfig()

    private suspend fun createInitRequestInternal(consent: ConsentState): InitRequest {
        val gdprApplies = consent.gdprApplies
        val dnsSell = consent.doNotSell

        val appId = appInfoDataSource.getAppId()
        val bundle = appInfoDataSource.getBundleId()

        // The Basic request carries no device model or advertising identifiers. It is sent when
        // GDPR applies or do-not-sell is set. The Full request is sent only when GDPR does not
        // apply and do-not-sell is off.
        if (gdprApplies || dnsSell) {
            // Both request types send the same fixed revision string and os value.
            return InitRequest.Basic(
                applicationId = appId,
                applicationRevision = "4.30.0",
                bundle = bundle,
                os = "android",
                appSetIdScope = gdprApplies,
                doNotSell = dnsSell,
            )
        }

        // Advertising ids are fetched only on this path, and a null result leaves aaid and
        // limitedAdTracking null. Both flags are false here, so appSetIdScope and doNotSell are
        // sent as false.
        val ids = advertisingIdsDataSource.fetch()
        return InitRequest.Full(
            applicationId = appId,
            applicationRevision = "4.30.0",
            bundle = bundle,
            os = "android",
            appSetIdScope = gdprApplies,
            doNotSell = dnsSell,
            sdkVersion = systemInfoDataSource.getSdkVersion(),
            manufacturer = systemInfoDataSource.getManufacturer(),
            model = systemInfoDataSource.getModel(),
            aaid = ids?.advertisingId,
            limitedAdTracking = ids?.limitAdTracking,
        )
    }
}
