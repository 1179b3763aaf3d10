package app.util

/** A number as it is, a numeric string parsed, anything else null. */
fun Any.toNumber(): Number? = when (this) {
    is Number -> this
    is String -> toDoubleOrNull()
    else -> null
}
