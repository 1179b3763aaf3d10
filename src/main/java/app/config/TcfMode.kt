package app.config

/** How the SDK reads TCF consent: not at all, from the IAB preferences, or as the publisher sets it. */
enum class TcfMode(val value: Int) {
    Disabled(0),
    Automatic(1),
    Manual(2);

    companion object {
        /** Unknown values read as Disabled. */
        fun fromValue(value: Int): TcfMode = entries.firstOrNull { it.value == value } ?: Disabled
    }
}
