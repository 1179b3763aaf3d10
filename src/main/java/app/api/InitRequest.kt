/*
 * Defines the two shapes of the remote-config request body as a sealed serializable hierarchy.
 * When it is encoded as InitRequest, the SerialName "basic" or "full" tells the two apart.
 */
package app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The body of the remote-config request: without device data and ids, or with them. */
@Serializable
sealed class InitRequest {
    /**
     * Carries only app identity and the two privacy flags.
     */
    @Serializable
    @SerialName("basic")
    data class Basic(
        val applicationId: String,
        val applicationRevision: String,
        val bundle: String,
        val os: String,
        val appSetIdScope: Boolean,
        val doNotSell: Boolean,
    ) : InitRequest()

    /**
     * Repeats every Basic field and adds SDK and device data. Manufacturer, aaid and
     * limitedAdTracking may be null; model may not.
     */
    @Serializable
    @SerialName("full")
    data class Full(
        val applicationId: String,
        val applicationRevision: String,
        val bundle: String,
        val os: String,
        val appSetIdScope: Boolean,
        val doNotSell: Boolean,
        val sdkVersion: String,
        val manufacturer: String?,
        val model: String,
        val aaid: String?,
        val limitedAdTracking: Boolean?,
    ) : InitRequest()
}
