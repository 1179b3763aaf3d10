/*
 * Names a native media asset for reporting: its id as text, "image" or "video", and its delivery
 * mode.
 */
package ads.creative

/** Reporting names of native assets. */
object AssetUtils {
    fun assetId(asset: AdAssetContainer.AdAsset): String = asset.id.toString()

    fun sceneType(asset: AdAssetContainer.AdAsset): String = when (asset) {
        is AdAssetContainer.AdAsset.Image -> "image"
        is AdAssetContainer.AdAsset.Video -> "video"
    }

    /**
     * Cached assets report "download" and remote ones "stream", as fullscreen scenes do.
     */
    fun deliveryMode(asset: AdAssetContainer.AdAsset): String = if (asset.isCached) "download" else "stream"

    fun isCached(asset: AdAssetContainer.AdAsset): Boolean = asset.isCached
}
