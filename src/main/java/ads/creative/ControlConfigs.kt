package ads.creative

import ads.action.EndCardAction
import android.graphics.Color
import config.AdSizeInfo
import layout.Corner

/**
 * The close control of a scene: it becomes usable after timeoutSeconds; a positive
 * autoCloseSeconds closes the scene by itself after that many seconds.
 */
data class CloseConfig(
    val timeoutSeconds: Int = 5,
    val autoCloseSeconds: Int = 0,
    val endCardAction: EndCardAction = EndCardAction.CountdownWithClose,
    val position: Corner = Corner.TopRight,
    val opacity: Float = 1f,
    val color: Int = Color.WHITE,
    val size: Int = 26,
    val text: String = "",
)

data class PrivacyConfig(
    val isEnabled: Boolean = true,
    val position: Corner = Corner.BottomLeft,
    val background: Int = 0x80000000.toInt(),
    val tint: Int = Color.WHITE,
)

data class StoreOverlayConfig(
    val hasStoreOverlay: Boolean = false,
    val delaySeconds: Float = 1f,
    val isCentered: Boolean = false,
)

/** The bubble overlay shown after a tap on the main media. */
data class AdStyle(val enabled: Boolean = false)

data class ProgressbarConfig(val enabled: Boolean = false)

/** Which taps redirect: DisableAll makes the main media non-interactive. */
enum class AdLayoutConfig {
    EnableAll,
    DisableAll,
}

enum class LoadingStrategy {
    DownloadOnly,
    DownloadAndPreload,
}

/** What dismissing a scene does. */
enum class ScreenTransition {
    Push,
}
