/*
 * Draws the touch bubble over the scene: a full-size layer behind it and a white rounded row at
 * the tap point. The two layers split taps between dismissing and clicking. The ad style decides
 * whether the bubble floats.
 */
package app.closebutton

import ads.creative.AdStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import animation.AdClickEvent
import app.click.ClickPosition
import app.fullscreen.state.AdConfigHolder
import coil.compose.AsyncImage
import design.consumeClicks

/**
 * The touch bubble: the promoted app and the CTA text at the tapped point. A tap on it is a click;
 * a tap beside it dismisses it.
 */
@Composable
fun BoxScope.ScreenContent(
    clickPosition: ClickPosition,
    promotedAppInfo: AdConfigHolder,
    style: AdStyle,
    ctaText: String,
    onBubbleOverlayClick: () -> Unit,
    onOverlayDismiss: () -> Unit,
) {
    // Declared first, so it lies under the bubble and turns taps outside the bubble into a
    // dismiss. matchParentSize sizes it to the box without changing the box's own size.
    Box(Modifier.matchParentSize().consumeClicks().clickable(onClick = onOverlayDismiss))
    // The offset puts the bubble's top left corner at the tap point and truncates the pixels, so a
    // tap at (120.7, 300.2) lands at (120, 300). It comes before clip and clickable, so the touch
    // area moves too.
    Row(
        modifier = Modifier
            .offset { IntOffset(clickPosition.x().toInt(), clickPosition.y().toInt()) }
            .then(bubbleAnimationModifier(if (style.enabled) AdClickEvent.Float else AdClickEvent.None))
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onBubbleOverlayClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon URL, both the image and the spacer are skipped.
        promotedAppInfo.iconUrl()?.let {
            AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(32.dp).clip(RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(8.dp))
        }
        Text(text = ctaText, color = Color.Black, fontSize = 14.sp)
    }
}
