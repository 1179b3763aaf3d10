/*
 * Shows a promoted-app banner with icon, title, subtitle and a call-to-action button, which slides
 * up inside a parent Box after a delay. StoreOverlay turns an AdConfigHolder and an AdCtaConfig
 * into plain strings and Compose colors, then passes them to StoreOverlayContent.
 * StoreOverlayContent holds the visible flag. When dismissable is true, the private
 * dragDismissable modifier lets the user pull the banner down. Releasing it past half its height
 * hides it and calls onDismiss; otherwise it springs back.
 */
package app.closebutton

import ads.creative.AdCtaConfig
import app.fullscreen.state.AdConfigHolder
import design.CtaDimensions
import design.toColor
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Only maps inputs. The colors are converted here, so StoreOverlayContent deals only with Compose
 * Color values and nullable strings.
 */
@Composable
fun BoxScope.StoreOverlay(
    delaySeconds: Double = 1.0,
    dismissable: Boolean = true,
    onCtaClick: () -> Unit,
    onDismiss: () -> Unit = {},
    alignment: Alignment = Alignment.BottomCenter,
    values: PaddingValues = CtaDimensions.contentPadding,
    promotedApp: AdConfigHolder,
    ctaConfig: AdCtaConfig
) {
    StoreOverlayContent(
        delaySeconds = delaySeconds,
        dismissable = dismissable,
        onCtaClick = onCtaClick,
        onDismiss = onDismiss,
        alignment = alignment,
        values = values,
        title = promotedApp.title,
        icon = promotedApp.iconUrl(),
        subtitle = promotedApp.description,
        ctaText = ctaConfig.text,
        color = ctaConfig.color.toColor(),
        textColor = ctaConfig.textColor.toColor()
    )
}


@Composable
fun BoxScope.StoreOverlayContent(
    delaySeconds: Double = 1.0,
    dismissable: Boolean = true,
    onCtaClick: () -> Unit,
    onDismiss: () -> Unit = {},
    alignment: Alignment = Alignment.BottomCenter,
    values: PaddingValues = CtaDimensions.contentPadding,
    title: String?,
    icon: String?,
    subtitle: String?,
    ctaText: String,
    color: Color,
    textColor: Color
) {
    // Starts false, so nothing is drawn until the delay effect sets it. In this code it returns to
    // false only through drag dismissal.
    var visible by remember { mutableStateOf(false) }
    // The same height sizes the Box and sets the drag range and threshold, so both are measured
    // against 68 dp.
    val overlayHeight = 68.dp // Altezza del banner

    // Animazione di entrata dopo delay
    LaunchedEffect(Unit) {
        // Converts seconds to milliseconds: 1.0 gives 1000 ms and 0.25 gives 250 ms, and toLong
        // drops any fraction. The effect is keyed on Unit, so it runs once; a later change to
        // delaySeconds does not restart the delay.
        kotlinx.coroutines.delay((delaySeconds * 1000).toLong())
        visible = true
    }

    // Animazione con slide verticale
    val enter = slideInVertically(
        initialOffsetY = { fullHeight -> fullHeight }, // parte da sotto
        animationSpec = tween(800)
    )
    // Both slide offsets equal the banner's full height, so it enters from just below its own
    // bounds and leaves the same way. The exit takes 500 ms, against 800 ms for the entry.
    val exit = slideOutVertically(
        targetOffsetY = { fullHeight -> fullHeight }, // scende di nuovo
        animationSpec = tween(500)
    )

    // The alignment and padding go on the animated container, which the BoxScope receiver places
    // inside the caller's Box.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier
            .align(alignment)
            .padding(values),
        enter = enter,
        exit = exit
    ) {
        // dragDismissable comes before clip and background, so its offset moves the rounded,
        // painted banner and its Row together.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(overlayHeight)
                .then(if (dismissable) Modifier.dragDismissable(overlayHeight) {
                    // Hiding starts the exit slide from wherever the drag left the banner.
                    // onDismiss is then called straight away, while that animation is still
                    // running.
                    visible = false
                    onDismiss()
                } else Modifier)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Black.copy(alpha = 0.9f)),
            contentAlignment = Alignment.TopStart
        ) {
            // The icon and spacers take a fixed width, and the weighted Column takes the rest.
            // Long text is therefore ellipsized instead of pushing the button out.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                //ICON
                AsyncImage(
                    model = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(8.dp))
                )
                Spacer(Modifier.width(8.dp))

                //TITLE + DESCRIPTION
                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A null title or subtitle shows as empty text. Each line is limited to one
                    // row.
                    Text(
                        text = title ?: "",
                        color = Color.White,
                        fontSize = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = subtitle ?: "",
                        color = Color.Gray,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }


                // CTA
                Spacer(Modifier.width(8.dp))
                // A click only forwards to onCtaClick; the banner stays visible.
                Button(
                    onClick = onCtaClick,
                    shape = RoundedCornerShape(17.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor =color,
                        contentColor =  textColor
                    )
                ) {
                    Text(
                        text = ctaText,
                        color = textColor,
                        fontSize =CtaDimensions.labelFontSize
                    )
                }
            }
        }
    }
}


/**
 * Esegue il dismiss se l'utente trascina oltre <threshold> del banner, altrimenti lo riporta a zero.
 */
private fun Modifier.dragDismissable(
    bannerHeight: Dp,
    threshold: Float = 0.5f, // 50 %
    onDismiss: () -> Unit
): Modifier = this.composed {
    // Vertical displacement in pixels: 0 is the resting place, and positive values move the banner
    // down.
    val offsetY = remember { Animatable(0f) }
    val density = LocalDensity.current
    // Drag deltas arrive in pixels, so the height is converted. For example, 68 dp at density 2.0
    // gives 136 px, and a 0.5 threshold gives 68 px.
    val bannerHeightPx = with(density) { bannerHeight.toPx() }
    val thresholdPx = bannerHeightPx * threshold
    val scope = rememberCoroutineScope()

    // The offset reads offsetY at layout time, so snapTo and animateTo move the banner without
    // recomposing the content.
    this
        .offset { IntOffset(0, offsetY.value.roundToInt()) }
        .pointerInput(Unit) {
            // Each delta is added to the current offset and clamped to the range 0 to
            // bannerHeightPx, so the banner can never rise above its resting place. snapTo is a
            // suspend call and runs in the remembered scope.
            detectVerticalDragGestures(
                onVerticalDrag = { change, dragAmount ->
                    change.consume()
                    val newY = (offsetY.value + dragAmount).coerceIn(0f, bannerHeightPx)
                    scope.launch { offsetY.snapTo(newY) }
                },
                onDragEnd = {
                    if (offsetY.value > thresholdPx) {
                        // Dismissal needs strictly more than the threshold: 70 px against 68
                        // dismisses, but exactly 68 springs back. offsetY is not reset here.
                        onDismiss()
                    } else {
                        // A short drag is animated back to rest over 300 ms.
                        scope.launch { offsetY.animateTo(0f, tween(300)) }
                    }
                }
            )
        }
}
