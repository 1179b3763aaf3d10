package app.ui.modifier

import androidx.compose.ui.Modifier
import design.consumeClicks

/** A scene's box takes the taps that no control took. */
fun clickable(modifier: Modifier): Modifier = modifier.consumeClicks()
