/*
 * Places a privacy control from a PrivacyConfig: the BoxScope overload turns the config's position
 * into an alignment and its background and tint into colors, then hands off to the plain overload,
 * which draws a ButtonIcon inside a Box.
 */
package app.closebutton

import ads.creative.PrivacyConfig
import design.ButtonDimens
import design.toAlignment
import design.toColor
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.adn.sdk.R

@Composable
fun BoxScope.PrivacyButton(
  config: PrivacyConfig,
  onClick: () -> Unit
) {
  // The align modifier exists only in BoxScope, so this overload can only be called from inside a
  // Box's content.
  PrivacyButton(
    modifier = Modifier
      .align(config.position.toAlignment())
      .padding(ButtonDimens.buttonPadding),
    onClick = onClick,
    backgroundColor = config.background.toColor(),
    iconColor = config.tint.toColor()
  )
}

@Composable
fun PrivacyButton(
  modifier: Modifier,
  onClick: () -> Unit,
  backgroundColor: Color,
  iconColor: Color,
  privacyIcon: Int = R.drawable.c
) {
  // TopStart keeps the icon in the top-start corner if the caller's modifier makes the Box larger
  // than the icon.
  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart
  ) {
    ButtonIcon(
      icon = privacyIcon,
      onClick = { onClick() },
      contentDescription = "privacy",
      iconColor = iconColor,
      bubbleColor = backgroundColor
    )
  }
}
