package design

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import layout.Corner

/** Sizes and colours of the round overlay buttons (close, privacy). */
object ButtonDimens {
    val buttonPadding = 12.dp
    val backgroundColor = Color(0x99000000)
    val trackColor = Color(0xFFBDBDBD)
    val strokeWidth = 4.dp
}

/** Sizes and colours of the call-to-action and the store overlay. */
object CtaDimensions {
    val contentPadding = PaddingValues(vertical = 24.dp)
    val labelFontSize = 16.sp
    val backgroundColor = Color(0xFF212121)
}

fun Corner.toAlignment(): Alignment = when (this) {
    Corner.TopLeft -> Alignment.TopStart
    Corner.TopRight -> Alignment.TopEnd
    Corner.BottomLeft -> Alignment.BottomStart
    Corner.BottomRight -> Alignment.BottomEnd
}

/** An ARGB colour int as a Compose colour. */
fun Int.toColor(): Color = Color(this)

/** A size in dp as a square. */
fun Int.toDpSize(): DpSize = DpSize(dp, dp)

/** Takes taps without acting on them, so they do not reach what lies below. */
fun Modifier.consumeClicks(): Modifier = composed {
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
}
