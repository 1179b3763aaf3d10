package app.config

/**
 * The SDK's init config: the defaults until the remote config arrives, then what the server sent.
 * [entries] holds the keyed values of [app.defaults.defaultConfigEntries].
 */
class InitConfig(
    private val debugMode: Boolean,
    private val bootTimeEnabled: Boolean,
    val isAttributionEnabled: Boolean,
    val sessionTimeoutSeconds: Int,
    val entries: Map<String, String> = emptyMap(),
) {
    fun isDebugMode(): Boolean = debugMode

    fun isBootTimeEnabled(): Boolean = bootTimeEnabled

    /** The class whose presence tells that the Evrovel plugin is bundled, or null. */
    fun getEvrovelConfig(): String? = entries[EVROVEL_CLASS]

    override fun toString(): String =
        "InitConfig(debugMode=$debugMode, bootTimeEnabled=$bootTimeEnabled, " +
            "attributionEnabled=$isAttributionEnabled, sessionTimeoutSeconds=$sessionTimeoutSeconds, entries=$entries)"

    companion object {
        const val EVROVEL_CLASS = "evrovel_class"
    }
}
