/*
 * Ad orientation values, parsed from exact lowercase strings; any other value, including null,
 * yields null.
 */
package app.mraid

internal enum class Orientation {
    Portrait,
    Landscape,
    None;

    companion object {
        fun fromValue(value: String?): Orientation? = when (value) {
            "portrait" -> Portrait
            "landscape" -> Landscape
            "none" -> None
            else -> null
        }
    }
}
