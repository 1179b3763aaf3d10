package app.ads

import app.device.AdvertisingIdsDataSource
import app.device.AppInfoDataSource
import app.telemetry.PublisherSignalsEvent
import core.SdkSessionRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.TimeZone
import util.BooleanToInt

/**
 * Combines an event's own payload with device, app and session fields into one JSON object.
 */
internal class SessionPayloadBuilder(
    private val appInfoDataSource: AppInfoDataSource,
    private val sdkSessionRepository: SdkSessionRepository,
    private val advertisingIdsDataSource: AdvertisingIdsDataSource,
) {
    /**
     * This suspends while the advertising ids are fetched.
     */
    suspend fun buildSessionPayload(event: PublisherSignalsEvent): JsonObject {
        val advertisingIds = advertisingIdsDataSource.fetch()

        val sessionData = buildJsonObject {
            // The advertising ids are omitted when the fetch returns null or the individual id is
            // null.
            advertisingIds?.gaid?.let { put(FIELD_GAID, it) }
            advertisingIds?.appSetId?.let { put(FIELD_APP_SET_ID, it) }
            put(FIELD_PLATFORM, PLATFORM_ANDROID)
            put(FIELD_SOURCE_APP_ID, appInfoDataSource.appId())
            // The install date is omitted while the repository has none.
            sdkSessionRepository.getInstallDate()?.let { put(FIELD_INSTALL_DATE, it) }
            put(FIELD_SESSION_ID, event.sessionContext.sessionId)
            put(FIELD_SESSION_COUNT, event.sessionContext.sessionCount)
            put(FIELD_SESSION_START_DATE, event.sessionContext.sessionStartDate)
            put(FIELD_APP_OPEN_COUNT, sdkSessionRepository.getAppOpenCount())
            put(FIELD_APP_OPEN_DATE, sdkSessionRepository.appOpenDate)
            put(FIELD_APP_OPEN_ID, sdkSessionRepository.launchId)
            // This uses the device's default zone id at build time, e.g. "Europe/Paris".
            put(FIELD_TIME_ZONE, TimeZone.getDefault().id)
            // A fresh id is generated on every call, so repeated builds of one event differ.
            put(FIELD_EVENT_ID, BooleanToInt.generateEventId())
            put(FIELD_CREATED_AT, event.createdAt)
            put(FIELD_SCHEMA_VERSION, SCHEMA_VERSION)
        }

        // Map plus lets the right side win, so session fields overwrite same-named keys in the
        // event payload.
        return JsonObject(event.payload + sessionData)
    }

    companion object {
        private const val FIELD_GAID = "gaid"
        private const val FIELD_APP_SET_ID = "app_set_id"
        private const val FIELD_PLATFORM = "platform"
        private const val FIELD_SOURCE_APP_ID = "source_app_id"
        private const val FIELD_INSTALL_DATE = "install_date"
        private const val FIELD_SESSION_ID = "session_id"
        private const val FIELD_SESSION_COUNT = "session_count"
        private const val FIELD_SESSION_START_DATE = "session_start_date"
        private const val FIELD_APP_OPEN_COUNT = "app_open_count"
        private const val FIELD_APP_OPEN_DATE = "app_open_date"
        private const val FIELD_APP_OPEN_ID = "app_open_id"
        private const val FIELD_TIME_ZONE = "time_zone"
        private const val FIELD_EVENT_ID = "event_id"
        private const val FIELD_CREATED_AT = "created_at"
        private const val FIELD_SCHEMA_VERSION = "schema_version"
        private const val PLATFORM_ANDROID = "android"
        private const val SCHEMA_VERSION = "1.0"
    }
}
