package cache

import ads.creative.AssetType
import ads.creative.VideoInfo
import core.FileLoader
import media.MediaLoader

/** Loads the video of a scene: downloaded through the file loader, then handed to the player's cache. */
class ResponseReader(private val loader: FileLoader, private val mediaLoader: MediaLoader) {
    suspend fun load(url: String): Result<VideoInfo> =
        loader.loadAsset(url, AssetType.Video).mapCatching { asset ->
            mediaLoader.load(asset)
            VideoInfo(asset)
        }
}
