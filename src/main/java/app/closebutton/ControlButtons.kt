/*
 * Provides three small Compose controls for ads: a round close icon, a pill-shaped store button
 * and a round icon bubble. Each forwards taps to caller lambdas and keeps no state of its own.
 * Callers such as the countdown close buttons decide activation and timing.
 */
package app.closebutton

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import design.ButtonDimens

/** The close icon: a tap closes while active; a tap before that is an outside click. */
@Composable
fun CloseIconButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onOutsideClick: () -> Unit,
    text: String,
    color: Color,
    isActive: Boolean,
    alpha: Float,
    size: DpSize,
    @DrawableRes iconRes: Int,
) {
    // Alpha fades the whole bubble. Clip comes before background and clickable, so both the fill
    // and the touch area are round. A tap is always handled, and isActive only chooses which
    // callback it goes to.
    Box(
        modifier = modifier
            .size(size)
            .alpha(alpha)
            .clip(CircleShape)
            .background(ButtonDimens.backgroundColor)
            .clickable { if (isActive) onClick() else onOutsideClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is inset by a fifth of the width on each side. A 40 dp button gets 8 dp padding
        // and a 24 dp glyph.
        Icon(painterResource(iconRes), contentDescription = text, tint = color, modifier = Modifier.padding(size.width / 5))
    }
}

/** The store button that replaces the close button at the end of the countdown. */
@Composable
fun GoToStoreButton(text: String, onClick: () -> Unit, isActive: Boolean, color: Color, height: Dp) {
    // A radius of half the height gives fully rounded ends, so a 40 dp button gets a 20 dp radius.
    // While isActive is false, the button ignores taps.
    Button(
        onClick = onClick,
        enabled = isActive,
        shape = RoundedCornerShape(height / 2),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.Black),
        modifier = Modifier.height(height),
    ) {
        Text(text)
    }
}

/** A round tinted icon on a bubble, as the privacy button draws it. */
@Composable
fun ButtonIcon(@DrawableRes icon: Int, onClick: () -> Unit, contentDescription: String, iconColor: Color, bubbleColor: Color) {
    Box(
        modifier = Modifier.size(32.dp).clip(CircleShape).background(bubbleColor).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), contentDescription = contentDescription, tint = iconColor, modifier = Modifier.size(20.dp))
    }
}
