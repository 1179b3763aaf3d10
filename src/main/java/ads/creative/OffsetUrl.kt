/*
 * Pairs a tracking URL with the VastOffset at which it applies.
 */
package ads.creative

class OffsetUrl(
    val url: String,
    val offset: VastOffset
)
