/*
 * A mutable in-memory copy of the persisted install date, counters and last open date.
 */
package adn.cache

internal data class SdkSessionCache(
    var installDate: String?,
    var appOpenCount: Int,
    var sessionCount: Int,
    var lastAppOpenDate: String?,
)
