package core

import ads.creative.AdScene
import ads.creative.Asset
import ads.creative.AssetLoadResult
import android.app.Activity

/** Loads the assets of a scene (the scene loader behind SessionSource.showAd). */
interface AdLoader {
    fun getAsset(assetUrl: String): Asset?

    suspend fun loadAd(activity: Activity, scene: AdScene): Result<AssetLoadResult>

    suspend fun loadImage(url: String): Result<Asset>

    fun evict(uuid: String)
}
