package app.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The remote-config endpoint's answer; a field it leaves out keeps the SDK's default. */
@Serializable
data class RemoteInitConfigResponse(
    @SerialName("debug_mode") val debugMode: Boolean? = null,
    @SerialName("boot_time_enabled") val bootTimeEnabled: Boolean? = null,
    @SerialName("attribution_enabled") val attributionEnabled: Boolean? = null,
    @SerialName("session_timeout_seconds") val sessionTimeoutSeconds: Int? = null,
    val entries: Map<String, String> = emptyMap(),
)
