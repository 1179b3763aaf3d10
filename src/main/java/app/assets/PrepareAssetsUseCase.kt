package app.assets

import ads.creative.AdScene
import ads.creative.AssetLoadResult
import ads.creative.PromotedApp
import android.app.Activity
import core.AdLoader

/**
 * Gets a scene's loaded assets for showing (the loader keeps what the ad's load fetched, per
 * scene) and lets them go when the scene is destroyed.
 */
class PrepareAssetsUseCase(private val loader: AdLoader) {
    suspend fun prepare(activity: Activity, scene: AdScene): Result<AssetLoadResult> = loader.loadAd(activity, scene)

    fun release(scene: AdScene) = loader.evict(scene.uuid)

    /** The local file of the promoted app's image, once one was loaded under its package name. */
    fun filePathFor(promotedApp: PromotedApp): String? =
        promotedApp.packageName()?.let { loader.getAsset(it) }?.file?.path
}
