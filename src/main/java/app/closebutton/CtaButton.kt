/*
 * Shows an ad call-to-action that slides in from a screen edge one second after it first appears.
 * CtaButton turns an AdCtaConfig into an alignment, colors and an edge, then passes them to
 * CtaButtonContent, which handles the delay, the edge-dependent shape and the slide. The content
 * is a translucent row holding an optional app icon and a filled button, and taps on either call
 * the same onClick.
 */
package app.closebutton

import ads.creative.AdCtaConfig
import app.fullscreen.state.AdConfigHolder
import design.CtaDimensions
import design.toAlignment
import design.toColor
import coil.compose.AsyncImage
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Places the call-to-action at the edge chosen by config.position. A null promotedApp shows the
 * button without an image.
 */
@Composable
fun BoxScope.CtaButton(
    config: AdCtaConfig,
    promotedApp: AdConfigHolder? = null,
    onClick: () -> Unit
) {
    // One position value sets both where the button sits in the box and, through edge below, which
    // side it slides in from, so the two stay in step.
    val alignment = config.position.toAlignment()
    val modifier = Modifier
        .align(alignment)
        .padding(CtaDimensions.contentPadding)

    // This color fills the inner Button. The row behind it keeps the default backgroundColor of
    // CtaButtonContent, because no value is passed for it here.
    val backgroundColor = config.color.toColor()
    val textColor = config.textColor.toColor()
    val edge = config.position.toLayoutDirection()

    CtaButtonContent(
        text = config.text,
        modifier = modifier,
        containerColor = backgroundColor,
        contentColor = textColor,
        layoutDirection = edge,
        iconUrl = promotedApp?.iconUrl(),
        onClick = onClick
    )
}

@Composable
fun CtaButtonContent(
    onClick: () -> Unit,
    modifier: Modifier,
    containerColor: Color,
    text: String,
    contentColor: Color,
    fontSize: TextUnit = CtaDimensions.labelFontSize,
    backgroundColor: Color = CtaDimensions.backgroundColor,
    layoutDirection: LayoutDirection = LayoutDirection.RightToLeft,
    iconUrl: String?
) {
    // The flag is remembered across recompositions, so the reveal runs once each time the button
    // enters composition, and re-entering starts it hidden again.
    var isVisible by remember { mutableStateOf(false) }
    // RightToLeft rounds the start corners and leaves the end side square; every other direction
    // rounds the end corners instead.
    val shape = when(layoutDirection) {
        LayoutDirection.RightToLeft -> RoundedCornerShape(topStart = 4.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 4.dp)
        else -> RoundedCornerShape(topStart = 0.dp, topEnd = 4.dp, bottomEnd = 4.dp, bottomStart = 0.dp)
    }
    // Reveal the button one second after it enters the composition
    LaunchedEffect(Unit) {
        // With the 800 ms slide added, the button is fully in place about 1.8 s after first
        // composition.
        delay(1000)
        isVisible = true
    }
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = slideInHorizontally(
            animationSpec = tween(durationMillis = 800),
            initialOffsetX = { fullWidth ->
                // Start offscreen on the side given by the direction
                computeInitialOffset(layoutDirection, fullWidth)
            }
        )
    ) {
        // The row is drawn in backgroundColor at 80% alpha and is itself clickable, so taps on the
        // icon or the padding also reach onClick.
        Row(
            modifier = Modifier
                .wrapContentSize(Alignment.CenterStart)
                .height(59.dp)
                .clip(shape)
                .background(
                    color = backgroundColor.copy(alpha = 0.8f)
                )
                .padding(8.dp)
                .clickable { onClick() },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no icon URL, both the icon and its 16 dp spacer are skipped, which leaves the
            // button alone in the row.
            iconUrl?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier
                        .size(43.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(16.dp))
            }
            // The 43 dp height matches the icon and fills the 59 dp row once its 8 dp padding is
            // taken from each side (59 − 16 = 43).
            Button(
                onClick = onClick,
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier
                    .widthIn(min = 87.dp)
                    .height(43.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = containerColor, contentColor = contentColor,
                )
            ) {
                CtaButtonLabel(
                    text = text,
                    color = contentColor,
                    fontSize = fontSize
                )
            }
        }
    }
}

private fun computeInitialOffset(
    direction: LayoutDirection?,
    fullWidth: Int
): Int {
    // Offsets are in pixels. For a 200 px row, RightToLeft starts at x = 200 and slides to 0,
    // while any other direction, including null, starts at −200.
    return if (direction == LayoutDirection.RightToLeft) {
        fullWidth
    } else {
        -fullWidth
    }
}
