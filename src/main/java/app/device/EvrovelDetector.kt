package app.device

/** Tells whether the Evrovel plugin is bundled in the app: whether the class the config names loads. */
class EvrovelDetector {
    fun isIncluded(className: String?): Boolean =
        className != null && runCatching { Class.forName(className, false, javaClass.classLoader) }.isSuccess
}
