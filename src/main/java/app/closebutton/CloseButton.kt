/*
 * Draws an ad's close control, whose look and clickability follow a countdown. The BoxScope
 * overload reads CloseConfig, collects the remaining milliseconds from AdProgress as Compose state
 * and passes them to the plain CloseButton. That function picks one of four private variants by
 * EndCardAction. The variants show a countdown, a shrinking ring, nothing at all, or a store
 * button until the countdown ends, then offer the close action. The countdown's resume, pause and
 * release are tied to the host lifecycle, so the remaining time is driven from outside these
 * composables.
 */
package app.closebutton

import ads.creative.CloseConfig
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.sp
import design.ButtonDimens
import design.consumeClicks
import design.toAlignment
import design.toColor
import design.toDpSize
import io.adn.sdk.R
import ads.action.EndCardAction
import app.progress.AdProgress
import app.ui.lifecycle.lifecycleEffect

@Composable
fun BoxScope.CloseButton(
  countdown: AdProgress,
  config: CloseConfig,
  onClick: () -> Unit,
  @DrawableRes iconRes: Int = R.drawable.b,
  onOutsideClick: () -> Unit,
  @StringRes textRes: Int
) {
  // Converts the configured timeout to milliseconds, for example 5 seconds becomes 5000. The
  // progressbar variant uses this as the denominator of its ratio.
  val countdownMillis = config.timeoutSeconds * 1000L
  // Every branch below treats 0 as "countdown finished".
  val remainingMillis by countdown.remainingMillis.collectAsState()

  val closeText = stringResource(id = textRes)
  val position = config.position
  // Places the button inside the parent Box at the configured position, inset by the shared button
  // padding.
  val modifier = Modifier
    .align(position.toAlignment())
    .padding(ButtonDimens.buttonPadding)
  // Only the GoToStore variant shows config.text. The other variants get the localized textRes
  // string as their text.
  CloseButton(
    type = config.endCardAction,
    timeoutMillis = countdownMillis,
    remainingMillis = remainingMillis,
    onClick = onClick,
    onOutsideClick = onOutsideClick,
    progress = config.opacity,
    modifier = modifier,
    color = config.color.toColor(),
    size = config.size.toDpSize(),
    iconRes = iconRes,
    closeButtonText = config.text,
    closeButtonContentDescription = closeText,
  )

  // Binds the countdown's resume, pause and release to the host lifecycle events, so the button's
  // timing follows the screen's lifecycle.
  lifecycleEffect(
    onResume = countdown::resume,
    onPause = countdown::pause,
    onDestroy = countdown::release
  )
}

@Composable
fun CloseButton(
  type: EndCardAction,
  timeoutMillis: Long,
  remainingMillis: Long,
  onClick: () -> Unit,
  onOutsideClick: () -> Unit,
  progress: Float = 1f,
  modifier: Modifier,
  color: Color,
  size: DpSize,
  bgColor: Color = ButtonDimens.backgroundColor,
  trackColor: Color = ButtonDimens.trackColor,
  @DrawableRes iconRes: Int = R.drawable.b,
  closeButtonText: String,
  closeButtonContentDescription: String
) {
  Box(modifier = modifier) {
    when (type) {
      EndCardAction.CountdownWithClose -> {
        CloseTextButton(
          text = closeButtonContentDescription,
          onClick = onClick,
          onOutsideClick = onOutsideClick,
          color = color,
          size = size,
          alpha = progress,
          iconRes = iconRes,
          remainingMillis = remainingMillis
        )
      }

      // The ring shows the fraction of time left. For example, 2500 of 5000 ms gives 0.5. A
      // timeout of 0 gives 0f instead of dividing by zero, which makes the button active at once.
      EndCardAction.ProgressbarWithClose -> {
        ProgressCloseButton(
          color = color,
          bgColor = bgColor,
          trackColor = trackColor,
          text = closeButtonContentDescription,
          onClick = onClick,
          onOutsideClick = onOutsideClick,
          alpha = progress,
          progress = if (timeoutMillis > 0L) remainingMillis.toFloat() / timeoutMillis.toFloat() else 0f,
          size = size,
          iconRes = iconRes
        )
      }

      EndCardAction.SimpleCross -> {
        InvisibleCloseButton(
          remainingMillis = remainingMillis,
          color = color,
          text = closeButtonContentDescription,
          alpha = progress,
          onClick = onClick,
          onOutsideClick = onOutsideClick,
          size = size,
          iconRes = iconRes
        )
      }

      // This variant ignores onOutsideClick, alpha and iconRes, and shows the configured text
      // rather than the content description.
      EndCardAction.GoToStore -> {
        GoToStoreCloseButton(
          color = color,
          remainingMillis = remainingMillis,
          onClick = onClick,
          size = size,
          text = closeButtonText
        )
      }
    }
  }
}

@Composable
private fun CloseTextButton(
  text: String,
  onClick: () -> Unit,
  onOutsideClick: () -> Unit,
  color: Color,
  size: DpSize,
  alpha: Float,
  iconRes: Int,
  remainingMillis: Long
) {
  // Integer division truncates. For example, 1999 ms shows "1" and 999 ms gives 0. So the icon
  // replaces the number up to a second before remainingMillis reaches zero.
  val remainingTimeoutSeconds = (remainingMillis / 1000L).toInt()

  if (remainingTimeoutSeconds == 0) {
    CloseIconButton(
      onClick = onClick,
      onOutsideClick = onOutsideClick,
      text = text,
      color = color,
      isActive = true,
      alpha = alpha,
      size = size,
      iconRes = iconRes
    )
  } else {
    // While counting down, the number sits in a box of the same size as the icon, so the layout
    // does not shift when the icon appears.
    Box(
      modifier = Modifier
        .size(size)
        .consumeClicks(),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        text = remainingTimeoutSeconds.toString(),
        fontSize = 18.sp,
        color = color,
        textAlign = TextAlign.Center
      )
    }
  }
}

@Composable
private fun GoToStoreCloseButton(
  remainingMillis: Long,
  onClick: () -> Unit,
  color: Color,
  size: DpSize,
  text: String
) {
  // Nothing is drawn until the remaining time is exactly zero.
  if (remainingMillis == 0L) {
    GoToStoreButton(
      text = text,
      onClick = onClick,
      isActive = true,
      color = color,
      height = size.height
    )
  }
}

@Composable
private fun InvisibleCloseButton(
  remainingMillis: Long,
  color: Color,
  text: String,
  alpha: Float,
  onClick: () -> Unit,
  onOutsideClick: () -> Unit,
  size: DpSize,
  @DrawableRes iconRes: Int,
) {
  // Nothing is drawn until the countdown reaches exactly zero. The icon then appears already
  // active.
  if (remainingMillis == 0L) {
    CloseIconButton(
      onClick = onClick,
      onOutsideClick = onOutsideClick,
      text = text,
      color = color,
      isActive = true,
      alpha = alpha,
      size = size,
      iconRes = iconRes
    )
  }
}

@Composable
private fun ProgressCloseButton(
  color: Color,
  bgColor: Color,
  text: String,
  onClick: () -> Unit,
  onOutsideClick: () -> Unit,
  progress: Float,
  trackColor: Color,
  alpha: Float,
  size: DpSize,
  @DrawableRes iconRes: Int,
) {
  // Smooths the jumps between successive ratio values, so the ring shrinks gradually rather than
  // in steps.
  val animatedRatio by animateFloatAsState(
    targetValue = progress,
    animationSpec = ProgressIndicatorDefaults.ProgressAnimationSpec,
    label = ""
  )

  // The close icon becomes active once the remaining ratio reaches zero.
  val isActive = progress == 0f

  val scalePadding = DpSize(
    width = ButtonDimens.strokeWidth,
    height = ButtonDimens.strokeWidth,
  )

  // The ring is larger than the icon by one stroke width in each dimension. For example, a 32dp
  // icon with a 4dp stroke gets a 36dp ring, which keeps the stroke outside the icon.
  val scaledSize = DpSize(
    width = size.width + scalePadding.width,
    height = size.height + scalePadding.height,
  )

  Box(contentAlignment = Alignment.Center) {
    // While inactive, the icon is drawn in bgColor. It switches to the configured color once the
    // ratio reaches zero.
    CloseIconButton(
      modifier = Modifier,
      onClick = onClick,
      onOutsideClick = onOutsideClick,
      text = text,
      color = if (isActive) color else bgColor,
      isActive = isActive,
      alpha = alpha,
      size = size,
      iconRes = iconRes
    )
    // Declared after the icon, so the indicator is drawn on top of it, using trackColor as its arc
    // color.
    CircularProgressIndicator(
      progress = { animatedRatio },
      modifier = Modifier.size(scaledSize),
      strokeWidth = ButtonDimens.strokeWidth,
      color = trackColor
    )
  }
}
