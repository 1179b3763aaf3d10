/*
 * Turns an AdClickEvent into a Modifier: no effect, an endless small vertical float, or an endless
 * slight pulse in scale. Each animated case builds its own infinite transition that runs one way
 * for 1000 ms and then reverses. The value is read inside graphicsLayer, so only the drawn layer
 * changes and layout is untouched.
 */
package app.closebutton

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import animation.AdClickEvent

@Composable
fun bubbleAnimationModifier(animation: AdClickEvent): Modifier =
    when (animation) {
        AdClickEvent.None -> Modifier
        AdClickEvent.Float -> {
            val transition = rememberInfiniteTransition(label = "bubble-float")
            // Moves from 0 to -4 and back. Negative Y is upward, so the bubble rises 4 dp over one
            // second and then sinks again.
            val translateY by transition.animateFloat(
                initialValue = 0f,
                targetValue = -4f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(1000, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "bubble-translateY",
            )
            Modifier.graphicsLayer {
                // The animated value is in dp and is converted with the layer's density. For
                // example, -4 dp at density 2.0 becomes -8 px.
                translationY = translateY.dp.toPx()
            }
        }
        AdClickEvent.Pulse -> {
            val transition = rememberInfiniteTransition(label = "bubble-pulse")
            // Scale swings between 1.0 and 1.025, at most 2.5% larger, so a 200 dp bubble peaks at
            // about 205 dp.
            val scale by transition.animateFloat(
                initialValue = 1f,
                targetValue = 1.025f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(1000, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "bubble-scale",
            )
            Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
        }
    }
