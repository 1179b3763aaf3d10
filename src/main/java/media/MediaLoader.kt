package media

import ads.creative.Asset
import cache.RestClient
import java.io.File

/** Puts videos in the player's cache, so that playing them reads no network. */
class MediaLoader(private val config: MediaConfig, private val client: RestClient) {
    /** The cached copy of [video]: from its downloaded file, else fetched from its URL. */
    suspend fun load(video: Asset): File {
        val cached = config.cache.fileFor(video.url)
        if (!cached.isFile) config.cache.store(video.url, video.file?.readBytes() ?: client.download(video.url))
        return cached
    }
}
