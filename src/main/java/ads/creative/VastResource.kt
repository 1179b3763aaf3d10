package ads.creative

/** A companion or icon resource; the lowest priority (document order) is shown. */
sealed class VastResource {
    abstract val url: String
    abstract val priority: Int

    /** An image. */
    data class Static(override val url: String, override val priority: Int) : VastResource()

    /** An HTML page, downloaded first or streamed. */
    data class Media(override val url: String, val type: AdSourceType, override val priority: Int) : VastResource()

    /** A page loaded from its URL. */
    data class Iframe(override val url: String, override val priority: Int) : VastResource()
}

enum class AdSourceType {
    DOWNLOAD,
    STREAM,
}
