/*
 * Draws the call-to-action text on one line, in the given color and size, with letter spacing set
 * to zero, for use inside the button.
 */
package app.closebutton

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CtaButtonLabel(
    text: String,
    color: Color,
    fontSize: TextUnit
) {
    Text(
        text = text,
        color = color,
        fontSize = fontSize,
        letterSpacing = 0.sp,
        maxLines = 1
    )
}
