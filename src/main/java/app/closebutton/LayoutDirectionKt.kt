package app.closebutton

import ads.placement.Corner

/**
 * Only the horizontal side matters; top and bottom corners map alike.
 */
fun Corner.toLayoutDirection(): LayoutDirection = when (this) {
  Corner.TopLeft, Corner.BottomLeft -> LayoutDirection.LeftToRight
  Corner.TopRight, Corner.BottomRight -> LayoutDirection.RightToLeft
}
