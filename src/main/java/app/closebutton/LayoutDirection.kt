package app.closebutton

import layout.Corner

/** The side a control sits on, and so the side it slides in from. */
enum class LayoutDirection {
  LeftToRight,
  RightToLeft,
}

/**
 * Only the horizontal side matters; top and bottom corners map alike.
 */
fun Corner.toLayoutDirection(): LayoutDirection = when (this) {
  Corner.TopLeft, Corner.BottomLeft -> LayoutDirection.LeftToRight
  Corner.TopRight, Corner.BottomRight -> LayoutDirection.RightToLeft
}
