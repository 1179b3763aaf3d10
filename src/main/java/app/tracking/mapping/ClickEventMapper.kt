package app.tracking.mapping

import ads.creative.AdClickEvent
import ads.creative.PageClickEvent
import app.util.UrlEncoder

/**
 * Converts an AdClickEvent to a map of event parameters.
 *
 * @return A map containing the following keys:
 * - `asset_id`: The asset ID (`String?`)
 * - `asset_type`: The asset type (`String?`)
 * - `automatic_redirection`: Whether the action was a redirection (`String`)
 * - `external_redirection`: Whether the redirection occurred outside the app (`String`)
 * - `clicked_element`: The key of the clicked element (`String?`)
 * - `click_coordinate_x`: The click coordinate X (`String?`)
 * - `click_coordinate_y`: The click coordinate Y (`String?`)
 * - `time_since_show`: The time elapsed since the ad became visible (`String?`)
 */
internal fun AdClickEvent?.toClickEventParams(): Map<String, String> {
    // A null event yields an empty map rather than failing.
    val dict = mutableMapOf<String, String>()
    this?.let { event ->
        event.assetId()?.let { assetId -> dict["asset_id"] = assetId }
        event.assetType()?.let { assetType -> dict["asset_type"] = assetType }
        dict["automatic_redirection"] = event.automaticRedirection().toString()
        dict["external_redirection"] = event.externalRedirection().toString()
        // Clicked element and coordinates are sent only for user clicks. An automatic redirection
        // leaves these keys out even when the event carries them.
        if (!event.automaticRedirection()) {
            event.element()?.let { element -> dict["clicked_element"] = element.key }
            event.clickCoordinate()?.let { coordinate ->
                dict["click_coordinate_x"] = coordinate.x().toString()
                dict["click_coordinate_y"] = coordinate.y().toString()
            }
        }
        // time_since_show is sent for both user clicks and automatic redirections.
        event.timeSinceShow()?.let { show -> dict["time_since_show"] = show.toString() }
    }
    return dict
}

/**
 * Converts a PageClickEvent to a map of event parameters.
 *
 * @return A map containing the following keys:
 * - `event_name`: The name of the event (`String`)
 * - `click_index`: The index of the click within the page session (`String`)
 * - `page_index`: The index of the page session (`String`)
 * - `page_url`: The encoded URL of the current page, or empty (`String`)
 * - `time_spent`: The time spent on the page (`String`)
 */
internal fun PageClickEvent.toPageEventParams(): Map<String, String> {
    return buildMap {
        put("event_name", eventName())
        put("click_index", clickIndex().toString())
        put("page_index", pageIndex().toString())
        // A null page URL becomes an empty string, so page_url is always present.
        put(
            "page_url",
            pageUrl()?.let {
                UrlEncoder.encode(it)
            }.orEmpty(),
        )
        put("time_spent", timeSpent().toString())
    }
}
