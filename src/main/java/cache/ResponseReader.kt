package cache

import ads.creative.AssetType
import ads.creative.VideoInfo
import core.FileLoader

/** Loads the video of a scene: downloaded through the file loader into the asset cache. */
class ResponseReader(private val loader: FileLoader) {
    suspend fun load(url: String): Result<VideoInfo> =
        loader.loadAsset(url, AssetType.Video).map { VideoInfo(it) }
}
