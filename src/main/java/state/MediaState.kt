package state

/** What a native image view shows: the cached file's path, or the image's URL. */
data class MediaState(val url: String)
