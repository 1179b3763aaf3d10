package app.device

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The device's advertising ids; an id the device does not give stays null. */
data class AdvertisingIds(
    val gaid: String? = null,
    val appSetId: String? = null,
    val appSetScope: Int? = null,
    val limitAdTracking: Boolean? = null,
) {
    val advertisingId: String? get() = gaid
}

/**
 * Reads the advertising id through Google Play services' AdvertisingIdClient when the app bundles
 * it; without it (or when the lookup fails) there are no ids.
 */
class AdvertisingIdsDataSource(private val context: Context) {
    suspend fun fetch(): AdvertisingIds? = withContext(Dispatchers.IO) {
        runCatching {
            val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
            AdvertisingIds(
                gaid = info.javaClass.getMethod("getId").invoke(info) as String?,
                limitAdTracking = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean?,
            )
        }.getOrNull()
    }
}
