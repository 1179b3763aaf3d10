package app.mraid

import android.webkit.JavascriptInterface

/**
 * The object a playable's analytics script reaches as ADNPlayableAnalytics: it tells the placement
 * type and hands each analytics event to [onEvent].
 */
internal class JsBridge(
    private val placementType: PlacementType,
    private val onEvent: (String) -> Unit,
) {
    @JavascriptInterface
    fun placementType(): String = placementType.value

    @JavascriptInterface
    fun track(event: String) = onEvent(event)
}
