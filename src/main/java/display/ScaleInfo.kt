package display

/** How a measured player shows: full screen or not, and its volume (0 when muted). */
data class ScaleInfo(val isFullscreen: Boolean, val volume: Float)
