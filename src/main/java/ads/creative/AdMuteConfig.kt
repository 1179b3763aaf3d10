/*
 * Mute control settings: enabled by default, size 26, black, placed at the corner AdSizeInfo
 * supplies.
 */
package ads.creative

import android.graphics.Color
import config.AdSizeInfo
import layout.Corner

data class AdMuteConfig(
    val enabled: Boolean = true,
    val position: Corner = AdSizeInfo.defaultMutePosition(),
    val size: Int = 26,
    val color: Int = Color.BLACK
)
