package ads.creative

import java.io.File

/** A fetched asset: its source URL, the local copy when one was kept, and whether it came from cache. */
data class Asset(
    val url: String,
    val type: AssetType,
    val file: File? = null,
    val isCached: Boolean = false,
)

enum class AssetType {
    Image,
    Video,
    Html,
}
