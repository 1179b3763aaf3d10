/*
 * Call-to-action button settings: off by default, labelled "Install", with white text and a corner
 * position taken from AdSizeInfo.
 */
package ads.creative

import android.graphics.Color
import config.AdSizeInfo
import layout.Corner

/**
 * The color default is a Long hex literal, so toInt() keeps its 32 bits as an Int.
 */
data class AdCtaConfig(
    val enabled: Boolean = false,
    val text: String = "Install",
    val textColor: Int = Color.WHITE,
    val position: Corner = AdSizeInfo.defaultCtaPosition(),
    val size: Int = 26,
    val color: Int = 0xff4285F4.toInt()
)
