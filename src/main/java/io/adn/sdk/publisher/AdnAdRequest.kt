package io.adn.sdk.publisher

/**
 * A load request from the mediation layer: the bid response it won and an optional timeout in
 * seconds.
 */
data class AdnAdRequest @JvmOverloads constructor(
    val bidResponse: String,
    val timeoutSeconds: Int? = null,
)

/** The load timeout in milliseconds; DEFAULT_TIMEOUT_SECONDS when the request gives none. */
val AdnAdRequest.timeoutMs: Long
    get() = (timeoutSeconds ?: DEFAULT_TIMEOUT_SECONDS) * 1000L

const val DEFAULT_TIMEOUT_SECONDS = 30
