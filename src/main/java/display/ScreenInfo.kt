package display

/** The app window's size in pixels and density-independent pixels. */
data class ScreenInfo(val widthPx: Int, val heightPx: Int, val widthDp: Int, val heightDp: Int)
