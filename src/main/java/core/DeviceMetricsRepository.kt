package core

/** The device's thermal level and low-memory flag; null where the device does not tell. */
interface DeviceMetricsRepository {
    fun getThermalLevel(): Int?

    fun isLowMemory(): Boolean?
}
