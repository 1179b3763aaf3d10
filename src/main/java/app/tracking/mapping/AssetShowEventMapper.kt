package app.tracking.mapping

import ads.creative.AssetShowEvent
import app.util.UrlEncoder

/**
 * Converts an AssetShowEvent to a map of event parameters.
 *
 * @return A map containing the following keys:
 * - `asset_id`: The asset ID (`String?`)
 * - `asset_type`: The asset type (`String`)
 * - `show_duration`: The duration of the show (`String?`)
 * - `time_to_close`: The time until the close (`String?`)
 * - `close_type`: The type of close action, lowercased (`String`)
 * - `redirections_durations`: Encoded list of redirection durations (`String?`, only included when not empty)
 * - `background_durations`: Encoded list of background durations (`String?`, only included when not empty)
 * - `tap_count`: The number of taps (`String?`, only included when greater than 0)
 * - `swipe_count`: The number of swipes (`String?`, only included when greater than 0, not for endcard type)
 * - `swipe_duration`: The duration of swipes (`String?`, not for endcard type)
 * - `cta_click_count`: The number of CTA clicks (`String?`, only included when greater than 0)
 * - `game_started`: Whether the user started the game (`String?`, only for html type)
 * - `won_game`: Whether the user won the game (`String?`, only for html type)
 * - `time_to_start`: The time the user takes to start the game (`String?`, only for html type)
 * - `framework_detected`: The detected framework of the HTML asset (`String?`, only for html type)
 */
internal fun AssetShowEvent.toShowEventParams(): Map<String, String> {
    // Null, empty and zero values are left out rather than sent blank, so a missing key means
    // absent or zero.
    return buildMap {
        assetId()?.let { put("asset_id", it) }
        put("asset_type", assetType())
        showDuration()?.let { put("show_duration", it.toString()) }
        timeToClose()?.let { put("time_to_close", it.toString()) }
        // The enum constant name is lowercased, so a constant named Skip is sent as "skip".
        put("close_type", closeType().name.lowercase())
        if (redirectionDurations().isNotEmpty()) {
            // The joined list is URL-encoded because it contains brackets and commas. For example,
            // [1000, 1200] joins to "[1000,1200]" before encoding.
            put("redirections_durations", UrlEncoder.encode(joinDurations(redirectionDurations())))
        }
        if (backgroundDurations().isNotEmpty()) {
            put("background_durations", UrlEncoder.encode(joinDurations(backgroundDurations())))
        }
        if (tapCount() > 0) {
            put("tap_count", tapCount().toString())
        }
        // Swipe stats are never sent for endcard assets, even when recorded.
        if (assetType() != "endcard") {
            if (swipeCount() > 0) {
                put("swipe_count", swipeCount().toString())
            }
            swipeDuration()?.let { put("swipe_duration", it.toString()) }
        }
        if (ctaClickCount() > 0) {
            put("cta_click_count", ctaClickCount().toString())
        }
        if (assetType() == "html") {
            // game_started is always sent for html assets, even when false. The other game fields
            // appear only when known.
            put("game_started", gameStarted().toString())
            wonGame()?.let { put("won_game", it.toString()) }
            timeToStart()?.let { put("time_to_start", it.toString()) }
            frameworkDetected()?.let { put("framework_detected", it) }
        }
    }
}

/**
 * Joins a list of durations into a comma-separated string.
 * Example: [1000, 1200, 1602] converts to: "[1000,1200,1602]"
 *
 * @param durations List of durations
 * @return Comma-separated string representation
 */
private fun joinDurations(durations: List<Number>): String {
    // Format: [1000,1200,1602]
    return durations.joinToString(
        separator = ",",
        prefix = "[",
        postfix = "]",
    )
}
