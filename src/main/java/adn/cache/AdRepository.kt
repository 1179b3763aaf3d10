/*
 * Implements SessionSource by moving each ad operation onto an injectable dispatcher, IO by
 * default: VAST lookups go through the resolver, while showing ads and loading app images go
 * through the scene loader.
 */
package adn.cache

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ads.creative.AdData
import ads.creative.AdScene
import ads.creative.PromotedApp
import android.app.Activity
import app.ads.mapToAdResponse
import core.AdLoader
import core.AsyncResolver
import core.SessionSource
import ads.creative.LoadResult

class AdRepository(
    private val vastLoader: AsyncResolver,
    private val sceneLoader: AdLoader,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : SessionSource {

    /**
     * The resolver is looked up by the data's key, and its raw result is mapped into a LoadResult
     * together with the original ad data.
     */
    override suspend fun loadVast(data: AdData): LoadResult = withContext(ioDispatcher) {
        vastLoader.invoke(data.key()).mapToAdResponse(data)
    }

    override suspend fun showAd(activity: Activity, scene: AdScene) =
        withContext(ioDispatcher) {
            sceneLoader.loadAd(activity, scene)
        }

    override suspend fun loadScene(app: PromotedApp) {
        withContext(ioDispatcher) {
            // An app without a package name ends the block with null, so no image is loaded;
            // loadScene discards the block's value either way.
            val packageName = app.packageName() ?: return@withContext null
            sceneLoader.loadImage(packageName)
        }
    }
}
