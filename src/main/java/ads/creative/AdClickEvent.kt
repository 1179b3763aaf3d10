package ads.creative

import io.adn.sdk.publisher.AdnClickElement

/**
 * A click as the click and redirection trackers report it. timeSinceShow is in milliseconds and
 * null when the ad had not been shown.
 */
class AdClickEvent(
    private val assetId: String?,
    private val assetType: String?,
    private val automaticRedirection: Boolean,
    private val externalRedirection: Boolean,
    private val element: AdnClickElement?,
    private val clickCoordinate: ClickCoordinate?,
    private val timeSinceShow: Long?,
) {
    fun assetId(): String? = assetId

    fun assetType(): String? = assetType

    fun automaticRedirection(): Boolean = automaticRedirection

    fun externalRedirection(): Boolean = externalRedirection

    fun element(): AdnClickElement? = element

    fun clickCoordinate(): ClickCoordinate? = clickCoordinate

    fun timeSinceShow(): Long? = timeSinceShow
}

class ClickCoordinate(private val x: Float, private val y: Float) {
    fun x(): Float = x

    fun y(): Float = y
}
