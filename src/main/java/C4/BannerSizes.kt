package C4

import android.util.Size

/** The width and height of a banner's ad unit sizes: those of its first size, 0 with none. */
object BannerSizes {
    fun width(sizes: Set<Size>): Int = sizes.firstOrNull()?.width ?: 0

    fun height(sizes: Set<Size>): Int = sizes.firstOrNull()?.height ?: 0
}
