package model

/** Where a native asset's file is: still at its URL, or downloaded to the asset cache. */
sealed class MediaResource {
    abstract val path: String?

    data class Remote(val url: String) : MediaResource() {
        override val path: String? get() = null
    }

    data class CachedFile(override val path: String) : MediaResource()
}
