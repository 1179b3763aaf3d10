/*
 * Reports the device's thermal level and low-memory state from the platform PowerManager and
 * ActivityManager services, which are fetched once at construction. Every query is wrapped in
 * runCatching, so a thrown exception yields null instead of propagating.
 */
package adn.cache

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import core.DeviceMetricsRepository

class DeviceStatusProvider(context: Context) : DeviceMetricsRepository {
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

    // Falls back to NORMAL when no thermal status is available
    override fun getThermalLevel(): Int? = runCatching {
        mapThermalStatus() ?: ThermalLevel.NORMAL.level()
    }.getOrNull()

    override fun isLowMemory(): Boolean? = runCatching {
        activityManager?.run {
            // getMemoryInfo fills the freshly created MemoryInfo in place; the whole result is
            // null when the activity service was unavailable.
            val memoryInfo = ActivityManager.MemoryInfo().also(::getMemoryInfo)
            memoryInfo.lowMemory
        }
    }.getOrNull()

    private fun mapThermalStatus(): Int? = runCatching {
        // Builds without thermal status support return null here, which getThermalLevel then
        // reports as NORMAL.
        if (!BuildInfo.supportsThermalStatus()) {
            return@runCatching null
        }
        val status = powerManager?.currentThermalStatus
            ?: return@runCatching null
        // Platform statuses collapse into ThermalLevel buckets: LIGHT and MODERATE share NORMAL,
        // CRITICAL through SHUTDOWN share HIGHEST, and any unlisted value maps to NONE.
        when (status) {
            PowerManager.THERMAL_STATUS_NONE -> ThermalLevel.LOWEST.level()
            PowerManager.THERMAL_STATUS_LIGHT, PowerManager.THERMAL_STATUS_MODERATE ->
                ThermalLevel.NORMAL.level()
            PowerManager.THERMAL_STATUS_SEVERE -> ThermalLevel.HIGH.level()
            PowerManager.THERMAL_STATUS_CRITICAL,
            PowerManager.THERMAL_STATUS_EMERGENCY,
            PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalLevel.HIGHEST.level()
            else -> ThermalLevel.NONE.level()
        }
    }.getOrNull()
}
