package webview

import display.ScaleInfo

/** What a measurement session is told about the creative it measures: an image or HTML display. */
open class HtmlWebViewHost(val omidVersion: String) {
    open val creativeType: String get() = "html"
}

/** A video creative, with how its player shows at the start. */
class VideoPlayerHost(omidVersion: String, val scaleInfo: ScaleInfo) : HtmlWebViewHost(omidVersion) {
    override val creativeType: String get() = "video"
}
