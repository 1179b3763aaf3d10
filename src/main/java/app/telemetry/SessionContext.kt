/*
 * Holds the session id, session count and session start date.
 */
package app.telemetry

internal data class SessionContext(
    val sessionId: String,
    val sessionCount: Int,
    val sessionStartDate: String
)
