package core

import ads.creative.Asset
import ads.creative.AssetType
import java.io.File

/** Downloads files and assets, keeping them in the asset cache. */
interface FileLoader {
    suspend fun load(url: String?): File

    fun getCachedAsset(assetUrl: String, assetType: AssetType): Asset?

    suspend fun loadAsset(url: String, assetType: AssetType): Result<Asset>
}
