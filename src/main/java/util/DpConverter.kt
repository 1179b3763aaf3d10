package util

import android.content.Context

object DpConverter {
    /** Pixels in density-independent pixels at the context's display density, rounded. */
    fun pxToDp(context: Context, px: Int): Int = Math.round(px / context.resources.displayMetrics.density)
}
