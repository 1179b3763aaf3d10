package core

/**
 * The SDK's diagnostics settings: [debug] turns remote diagnostic reporting on, and [config] names
 * the environment that diagnostic events come from.
 */
class TrackingSettings(val debug: Boolean = false) {
    val config = Config()

    class Config(val environment: String = "production")
}
