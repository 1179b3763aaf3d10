package app.mraid

/** A rectangle in dp, as MRAID reports positions and sizes. */
data class DpRect(val left: Int = 0, val top: Int = 0, val width: Int = 0, val height: Int = 0)
