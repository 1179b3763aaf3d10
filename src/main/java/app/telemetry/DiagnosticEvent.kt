/*
 * Immutable diagnostic record whose id and creationDate default to freshly generated values,
 * carrying optional session and ad context plus free-form tags.
 */
package app.telemetry

import util.createUuidV6String
import util.utcNow

data class DiagnosticEvent(
    val id: String = createUuidV6String(),
    val creationDate: String = utcNow(),
    val name: String,
    val sdkSessionId: String? = null,
    val sdkInitDate: String? = null,
    val extraInitDebug: String? = null,
    val adPlacement: String? = null,
    val bidId: String? = null,
    val campaignId: String? = null,
    val tags: Map<String, Any?>
)
