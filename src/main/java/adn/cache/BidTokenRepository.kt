/*
 * Builds the JSON bid token for an ad request and returns it encoded through the token codec. A
 * call to createBidToken bumps a global counter and one per-placement counter, then buildToken
 * fills a base object of app and device basics. It adds publisher, session, device, thermal,
 * advertising-ID and asset-download signals only when the privacy source allows tracking. Consent
 * flags, tracking status and app-set scope are always added last. The four atomic counters are the
 * only state kept between calls.
 */
package adn.cache

import belrarex.SharedFactories
import app.device.AdvertisingIdsDataSource
import app.device.AppInfoDataSource
import app.device.DeviceInfo
import app.device.EvrovelDetector
import app.device.PrivacyDataSource
import app.device.PublisherSignalsDataSource
import logging.Logger
import network.NetworkStatusService
import app.privacy.IdfaStatusHelper
import app.telemetry.AssetDownloadInfo
import util.BooleanToInt
import app.util.CurrentDates
import app.util.JsonUtils
import core.AssetDownloadMetricsRepository
import core.BidTokenProvider
import core.DeviceMetricsRepository
import core.SdkSessionRepository
import core.TokenCodec
import app.config.InitConfig
import io.adn.sdk.publisher.AdnAdPlacement
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

internal class BidTokenRepository(
    private val advertisingIdsSource: AdvertisingIdsDataSource,
    private val systemInfoSource: DeviceInfo,
    private val appInfoSource: AppInfoDataSource,
    private val publisherSignalsSource: PublisherSignalsDataSource,
    private val privacySource: PrivacyDataSource,
    private val evrovelDetector: EvrovelDetector,
    private val initConfig: InitConfig,
    private val networkStatusService: NetworkStatusService,
    private val sessionRepository: SdkSessionRepository,
    private val assetDownloadRepository: AssetDownloadMetricsRepository,
    private val deviceMetricsRepository: DeviceMetricsRepository,
    private val tokenCodec: TokenCodec,
) : BidTokenProvider {

    /**
     * All counters start at 0 and use incrementAndGet, so the first token is index 1. For
     * interstitial, rewarded, interstitial, the global indices are 1, 2, 3 and the token_index
     * values are 1, 1, 2. The values are in memory only and wrap to Int.MIN_VALUE after
     * Int.MAX_VALUE.
     */
    private val globalTokenCounter = AtomicInteger(0)
    private val interstitialCounter = AtomicInteger(0)
    private val rewardedCounter = AtomicInteger(0)
    private val nativeCounter = AtomicInteger(0)

    /**
     * Both indices are taken before the JSON is built, so a call that throws while building still
     * uses up its numbers. The unencoded JSON is logged first. Debug mode then picks the readable
     * encoding over the normal one.
     */
    override suspend fun createBidToken(placement: AdnAdPlacement): String {
        val global = nextGlobalIndex()
        val placementIndex = nextPlacementIndex(placement)
        val json = buildToken(global, placementIndex)

        Logger.d(TAG, "Bid Token: $json")
        return if (initConfig.isDebugMode()) {
            tokenCodec.encodeReadable(json)
        } else {
            tokenCodec.encode(json)
        }
    }

    private fun nextGlobalIndex(): Int = globalTokenCounter.incrementAndGet()

    /**
     * The when is used as an expression and must cover every AdnAdPlacement value. A new placement
     * will not compile until it has its own counter branch.
     */
    private fun nextPlacementIndex(placement: AdnAdPlacement): Int = when (placement) {
        AdnAdPlacement.INTERSTITIAL -> interstitialCounter.incrementAndGet()
        AdnAdPlacement.REWARDED -> rewardedCounter.incrementAndGet()
        AdnAdPlacement.NATIVE -> nativeCounter.incrementAndGet()
    }

    /**
     * A null input gives an empty object. A string that is not valid JSON makes the JSONObject
     * constructor throw, and the caller's runCatching absorbs that.
     */
    private fun parseJsonOrEmpty(value: String?): JSONObject =
        if (value != null) JSONObject(value) else JSONObject()

    /**
     * The signals from collectSignals are added before the three always-present sections. Because
     * JSONObject.put replaces an existing key, any same-named root key from an earlier step is
     * overwritten by the consent, tracking or scope value.
     */
    private suspend fun buildToken(global: Int, adIndex: Int): JSONObject {
        val json = createBaseObject(global, adIndex)

        if (privacySource.isTrackingAllowed()) {
            collectSignals(json)
        }

        addConsentFlags(json)
        addTrackingStatus(json)
        addAppSetScope(json)

        return json
    }

    /**
     * These fields are written whatever the tracking permission is. test_mode comes from the
     * shared response factory rather than from initConfig.
     */
    private fun createBaseObject(global: Int, adIndex: Int): JSONObject = JSONObject().apply {
        put("global_token_index", global)
        put("token_index", adIndex)
        put("utc_date", CurrentDates.utcDate())
        put("local_date", CurrentDates.localDate())
        put("sdk_version", "4.30.0")
        put("app_version", appInfoSource.getAppVersion())
        put("test_mode", BooleanToInt.toInt(SharedFactories.getResponseFactory().isTestMode()))
        put("orientation", systemInfoSource.getOrientation())
        put("device_model", systemInfoSource.getModel())
        put("device_manufacturer", systemInfoSource.getManufacturer())
        put("is_emulator", systemInfoSource.isEmulator())
        put("is_rooted", systemInfoSource.isRooted())
    }

    /**
     * The publisher payload is merged first, so the install, device and ID puts that follow
     * replace any root key of the same name it brought in.
     */
    private suspend fun collectSignals(json: JSONObject) {
        addEvrovelInclusion(json)
        addPublisherSignals(json)
        addInstallInfo(json)
        addDeviceInfo(json)
        addThermalState(json)
        addAdvertisingIds(json)
        addAssetDownloads(json)
    }

    /**
     * Both flags are always written as integers through BooleanToInt, even when tracking is not
     * allowed.
     */
    private fun addConsentFlags(json: JSONObject) {
        val consent = privacySource.getConsentState()

        json.put("do_not_sell", BooleanToInt.toInt(consent.doNotSell))
        json.put("ads_consent_given", BooleanToInt.toInt(consent.adsConsentGiven))
    }

    private fun addEvrovelInclusion(json: JSONObject) {
        json.put(
            "is_evrovel_included",
            evrovelDetector.isIncluded(initConfig.getEvrovelConfig())
        )
    }

    /**
     * Entries from getValues are put over the parsed payload, so they win on duplicate keys.
     * runCatching swallows any read, parse or merge failure, and the token is then built without
     * publisher signals. The returned Result is ignored.
     */
    private fun addPublisherSignals(json: JSONObject) = runCatching {
        val raw = parseJsonOrEmpty(publisherSignalsSource.readPayload())
        putMapEntries(raw, publisherSignalsSource.getValues())
        JsonUtils.merge(json, raw)
    }

    /**
     * A null map adds nothing. With org.json, putting a null value removes that key instead of
     * storing null.
     */
    private fun putMapEntries(json: JSONObject, map: Map<String, Any?>?) {
        map?.forEach { (key, value) ->
            json.put(key, value)
        }
    }

    /**
     * The install date and the previous open date are left out when null. The counts, the current
     * open date and the total time are always written.
     */
    private fun addInstallInfo(json: JSONObject) {
        sessionRepository.getInstallDate()?.let {
            json.put("native_app_install_date_v2", it)
        }
        json.put("native_app_open_count_since_install_v2", sessionRepository.getAppOpenCount())
        json.put(
            "native_session_count_since_install_v2",
            sessionRepository.getSessionCount()
        )
        json.put("native_app_open_date_v2", sessionRepository.appOpenDate)
        sessionRepository.getLastAppOpenDate()?.let {
            json.put("native_previous_app_open_date_v2", it)
        }
        json.put("native_total_time_v2", sessionRepository.getSessionAgeSeconds())
    }

    /**
     * putOpt skips a null mcc or mnc. boot_time is added only when initConfig enables it.
     */
    private suspend fun addDeviceInfo(json: JSONObject) {
        val screenSize = systemInfoSource.getScreenSize()

        json.put("airplane_mode_enable", systemInfoSource.getAirplaneMode())
        json.put("connectivity", networkStatusService.getStatus())
        json.put("vpn_active", BooleanToInt.toInt(systemInfoSource.isVpnActive()))

        val carrier = systemInfoSource.getCarrierInfo()
        json.put("carrier_name", carrier.name)
        json.putOpt("mcc", carrier.mcc)
        json.putOpt("mnc", carrier.mnc)

        JsonUtils.put(json, "battery", systemInfoSource.getBatteryPercent())
        json.put("battery_saver_enable", systemInfoSource.getPowerSaveMode())
        json.put("batt_charge", systemInfoSource.getChargingState())
        json.put("bluetooth", systemInfoSource.getFixedZero())
        json.put("dark_mode_enable", systemInfoSource.isDarkMode())
        json.put("available_disk_space", systemInfoSource.getAvailableStorageMb())
        json.put("total_disk_space", systemInfoSource.getTotalStorageMb())
        json.put("free_ram", systemInfoSource.getAvailableRamMb())
        json.put("total_ram", systemInfoSource.getTotalRamMb())
        json.put("do_not_dist", systemInfoSource.getDoNotDisturbMode())
        json.put("headset", systemInfoSource.hasHeadphones())
        json.put("sound_enable", systemInfoSource.isRingerNormal())
        json.put("volume_level", BooleanToInt.percent(systemInfoSource.getVolumeLevel()))
        json.put("ppi", systemInfoSource.getDensityDpi())
        json.put("screen_width", screenSize.widthPx)
        json.put("screen_height", screenSize.heightPx)
        json.put("is_walking", systemInfoSource.getDefaultZero())
        JsonUtils.put(json, "opengl_version", systemInfoSource.getGlEsVersion())
        json.put("cpu_count", systemInfoSource.getCpuCoreCount())
        JsonUtils.put(json, "webview_version", systemInfoSource.getWebViewVersion())
        if (initConfig.isBootTimeEnabled()) {
            json.put("boot_time", systemInfoSource.getBootTimeMillis())
        }

        addKeyboardLanguages(json, systemInfoSource.getInputMethodLocales())
    }

    /**
     * Each locale becomes one array element. An empty list still writes an empty keyboard_lang
     * array.
     */
    private fun addKeyboardLanguages(json: JSONObject, inputMethodLocales: List<CharSequence>) {
        json.put("keyboard_lang", JSONArray(inputMethodLocales))
    }

    /**
     * A null low-memory result stays null instead of becoming an integer before it is handed to
     * JsonUtils.put.
     */
    private fun addThermalState(json: JSONObject) {
        JsonUtils.put(json, "thermal_state", deviceMetricsRepository.getThermalLevel())
        val hasMemoryWarning = deviceMetricsRepository.isLowMemory()
        JsonUtils.put(
            json,
            "has_memory_warning",
            hasMemoryWarning?.let(BooleanToInt::toInt)
        )
    }

    /**
     * This fetch runs on every token. addAdvertisingIds and addAppSetScope each call fetch again,
     * so one token can make up to three calls. A null result gives a null limit_ad_tracking and
     * lets IdfaStatusHelper decide the status.
     */
    private suspend fun addTrackingStatus(json: JSONObject) {
        val ids = advertisingIdsSource.fetch()
        JsonUtils.put(json, "limit_ad_tracking", ids?.limitAdTracking?.let(BooleanToInt::toInt))
        json.put("idfa_authorization_status", IdfaStatusHelper.status(ids))
    }

    private suspend fun addAdvertisingIds(json: JSONObject) {
        val ids = advertisingIdsSource.fetch()
        JsonUtils.put(json, "gaid", ids?.gaid)
        JsonUtils.put(json, "appset_id", ids?.appSetId)
    }

    /**
     * This runs even when tracking is disallowed, while appset_id itself is written only inside
     * collectSignals.
     */
    private suspend fun addAppSetScope(json: JSONObject) {
        // appSet scope placed on root of token
        val scope = advertisingIdsSource.fetch()?.appSetScope
        JsonUtils.put(json, "appset_id_scope", scope)
    }

    /**
     * Each recent download becomes an object with date, success, size and duration fields. With no
     * recent downloads, an empty array is still written.
     */
    private fun addAssetDownloads(json: JSONObject) {
        val recent = assetDownloadRepository.getRecentDownloads()
        val array = JSONArray()
        for (info: AssetDownloadInfo in recent) {
            val downloadInfo = JSONObject().apply {
                put("date", info.date)
                put("download_success", info.downloadSuccess)
                put("downloaded_size", info.downloadedSize)
                put("download_duration", info.downloadDuration)
            }
            array.put(downloadInfo)
        }
        json.put("last_x_assets_downloads_info", array)
    }

    private companion object {
        /**
         * Log tag used when the token JSON is printed in createBidToken.
         */
        private const val TAG = "BidTokenRepository"
    }
}
