package io.adn.sdk.publisher

/** The element a click landed on; key is what click trackers and diagnostics report. */
sealed class AdnClickElement(val key: String) {
    data object MainMedia : AdnClickElement("main_media")
    data object Privacy : AdnClickElement("privacy")
    data object Cta : AdnClickElement("cta")
    data object StoreOverlay : AdnClickElement("store_overlay")
    data object GoToStore : AdnClickElement("go_to_store")
    data object Close : AdnClickElement("close")
    data object BubbleOverlay : AdnClickElement("bubble_overlay")
}
