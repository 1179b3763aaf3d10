package io.privonor.wave

import android.content.res.Resources
import android.graphics.Rect
import android.graphics.RectF
import android.util.DisplayMetrics
import kotlin.math.roundToInt

/*
 * Utility functions for working with display operations.
 */

private val displayMetricsLazy: Lazy<DisplayMetrics> = lazy(DisplayMetricsProvider)
/**
 * System resources are read once and cached, so later density or size changes are not seen.
 */
private object DisplayMetricsProvider : () -> DisplayMetrics {
    override fun invoke(): DisplayMetrics = Resources.getSystem().displayMetrics
}

@Suppress("MaxLineLength")
/**
 * Converts density independent pixels to pixels.
 *
 * @receiver the amount of density independent pixels to be converted.
 *
 * @return the amount of pixels converted from the given amount of density independent pixels.
 */
internal fun Number.dpToPx() =
    (toFloat() * getDisplayMetrics().density).roundToInt()

internal fun Number.pxToDp() =
    toFloat() / getDisplayMetrics().density

private fun getDisplayMetrics(): DisplayMetrics = displayMetricsLazy.value

internal fun getScreenRectF(): RectF = getScreenRect()
    .let {
        // The result is in dp, for example 1080 px at density 2.75 is about 392.7.
        RectF(0f, 0f, it.right.pxToDp(), it.bottom.pxToDp())
    }

internal fun getScreenRect(): Rect = getDisplayMetrics().let {
    Rect(0, 0, it.widthPixels, it.heightPixels)
}
