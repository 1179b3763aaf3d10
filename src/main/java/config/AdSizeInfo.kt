package config

import layout.Corner

/** Default placements of the fullscreen controls. */
object AdSizeInfo {
    fun defaultCtaPosition(): Corner = Corner.BottomRight

    fun defaultMutePosition(): Corner = Corner.TopLeft
}
