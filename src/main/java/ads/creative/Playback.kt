package ads.creative

/** A player's position report. */
data class PlaybackProgress(val positionMillis: Long, val durationMillis: Long)

/** What a player plays: a remote URL or a downloaded file. */
sealed class VideoSource {
    data class Remote(val url: String) : VideoSource()

    data class Local(val path: String) : VideoSource()
}
