package core

import ads.creative.AdData
import ads.creative.AdScene
import ads.creative.AssetLoadResult
import ads.creative.LoadResult
import ads.creative.PromotedApp
import android.app.Activity

/** The ad repository: resolves a bid's VAST into a LoadResult and loads scene assets. */
interface SessionSource {
    suspend fun loadVast(data: AdData): LoadResult

    suspend fun showAd(activity: Activity, scene: AdScene): Result<AssetLoadResult>

    suspend fun loadScene(app: PromotedApp)
}
