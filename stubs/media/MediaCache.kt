// Stand-in for the SDK's video cache over the player library (ExoPlayer is not served here): the
// downloaded videos kept as files under dir, the oldest dropped once they pass maxBytes.
package media

import android.content.Context
import java.io.File

class MediaCache(context: Context, private val dir: File, private val maxBytes: Long) {
    fun fileFor(url: String): File = File(dir, Integer.toHexString(url.hashCode()) + ".video")

    fun store(url: String, bytes: ByteArray) {
        dir.mkdirs()
        fileFor(url).writeBytes(bytes)
        var total = dir.listFiles().orEmpty().sumOf { it.length() }
        for (file in dir.listFiles().orEmpty().sortedBy { it.lastModified() }) {
            if (total <= maxBytes) break
            total -= file.length()
            file.delete()
        }
    }
}

/** The player's source settings: its cache. */
class MediaConfig(val cache: MediaCache)
