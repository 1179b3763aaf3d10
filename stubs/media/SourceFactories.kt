// Stand-in for the player library's data sources (ExoPlayer is not served here): a remote video
// is read over HTTP through the cache, a local one from its file.
package media

import android.content.Context
import java.io.File
import java.net.URL

class HttpSourceFactory(val context: Context, private val config: MediaConfig) {
    fun read(url: String): ByteArray {
        val cached = config.cache.fileFor(url)
        if (cached.isFile) return cached.readBytes()
        return URL(url).openStream().use { it.readBytes() }.also { config.cache.store(url, it) }
    }
}

class LocalSourceFactory(val context: Context) {
    fun read(path: String): ByteArray = File(path).readBytes()
}
