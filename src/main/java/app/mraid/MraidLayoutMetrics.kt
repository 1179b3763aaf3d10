/*
 * Groups the ad's layout rectangles in dp, each defaulting to an empty rect.
 */
package app.mraid

data class MraidLayoutMetrics(
    val screenDpRect: DpRect = DpRect(),
    val rootViewDpRect: DpRect = DpRect(),
    val currentAdDpRect: DpRect = DpRect(),
    val defaultAdDpRect: DpRect = DpRect()
)
