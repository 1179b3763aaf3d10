package adn.cache

import android.os.Build

/** The thermal levels bid tokens carry. */
enum class ThermalLevel(private val value: Int) {
    NONE(0),
    LOWEST(1),
    NORMAL(2),
    HIGH(3),
    HIGHEST(4);

    fun level(): Int = value
}

object BuildInfo {
    /** PowerManager reports a thermal status from API 29. */
    fun supportsThermalStatus(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
