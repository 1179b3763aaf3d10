/*
 * Loads ad scene content and keeps each outcome in a shared map keyed by scene uuid. loadAd
 * returns a stored result if one exists; otherwise dispatchRequest routes by scene kind. Banners
 * go to the image loader, videos go to the video reader, and standard scenes go to loadByMode. In
 * download-only mode the creative is fetched or wrapped but not yet displayable; in
 * download-and-preload mode it is loaded into fresh MRAID content bound to an activity and becomes
 * displayable. Results stay in the map until evict removes them.
 */
package adn.cache

import ads.creative.AdRequest
import ads.creative.AdScene
import ads.creative.Asset
import ads.creative.AssetLoadResult
import ads.creative.AssetType
import ads.creative.LoadingStrategy
import app.mraid.HtmlAdContent
import app.mraid.MraidAdContent
import app.mraid.PlacementType
import android.app.Activity
import logging.Logger
import core.FileLoader
import core.TrackingScriptProvider
import java.util.concurrent.ConcurrentHashMap
import cache.ResponseReader

class AdLoader(
    private val fileLoader: FileLoader,
    private val videoLoader: ResponseReader,
    private val playableTrackingScriptProvider: TrackingScriptProvider
) : core.AdLoader {
    override fun getAsset(
        assetUrl: String
    ): Asset? {
        // Non-suspending lookup through the file loader's cached-asset call, typed as an image,
        // unlike the suspending loadImage below.
        return fileLoader.getCachedAsset(
            assetUrl = assetUrl,
            assetType = AssetType.Image
        )
    }

    /**
     * Holds failures as well as successes, so a failed scene keeps returning the same failure
     * until evict is called for its uuid.
     */
    private val cache = ConcurrentHashMap<String, Result<AssetLoadResult>>()

    /**
     * Failures are logged and passed through unchanged; only a success is wrapped as an Image
     * result.
     */
    private suspend fun loadImageResult(
        url: String
    ): Result<AssetLoadResult.Image> =
        fileLoader.loadAsset(url, AssetType.Image)
            .onFailure { Logger.error("FullscreenAdSceneLoader", it) }
            .map { AssetLoadResult.Image(it) }

    private suspend fun loadVideo(
        url: String
    ): Result<AssetLoadResult.Video> =
        videoLoader.load(url)
            .onFailure { Logger.error("FullscreenAdSceneLoader", it) }
            .map { AssetLoadResult.Video(it) }

    private suspend fun downloadAsset(
        request: AdRequest,
        isPreload: Boolean
    ): Result<AssetLoadResult.Ad> {

        // Ad content is built even for link and script requests, and its tracking script depends
        // on isPreload.
        val ad = createAd(
            isPlayable = request.isPlayable,
            isPreload = isPreload
        )

        return when (request) {
            is AdRequest.Markup -> {
                // Only the HTML file is downloaded here; canBeDisplayed is false because nothing
                // has been loaded into the ad yet.
                fileLoader.loadAsset(request.url, AssetType.Html)
                    .map { AssetLoadResult.Ad.Markup(ad, it, canBeDisplayed = false) }
            }
            is AdRequest.Link,
            is AdRequest.Script -> {
                val adUrl = when (request) {
                    is AdRequest.Link -> request.url
                    is AdRequest.Script -> request.url
                    else -> throw NoWhenBranchMatchedException()
                }
                // Link and script requests need no download in this mode, so their URL is wrapped
                // directly in a success.
                Result.success(AssetLoadResult.Ad.Url(ad, adUrl, canBeDisplayed = false))
            }
        }
    }

    private fun resolveTrackingScript(isPreload: Boolean): String? {
        // Preloaded ads carry no tracking script, so preloadRequired true gives trackingScript
        // null.
        if (isPreload) {
            return null
        }

        return playableTrackingScriptProvider
            .getTrackingScript()
    }

    private fun createAd(isPlayable: Boolean, isPreload: Boolean): HtmlAdContent {
        // Placement is always interstitial, and the playable flag is applied after construction.
        return MraidAdContent(
            placementType = PlacementType.Interstitial,
            trackingScript = resolveTrackingScript(isPreload)
        ).apply { setPlayable(isPlayable) }
    }

    private suspend fun downloadAndPreloadAd(
        activity: Activity,
        request: AdRequest,
        isPreload: Boolean
    ): Result<AssetLoadResult.Ad> {

        val ad = createAd(
            isPlayable = request.isPlayable,
            isPreload = isPreload
        )

        return when (request) {
            is AdRequest.Markup -> {
                // A download failure returns early from the whole function; on success the file
                // text is loaded into the ad for this activity, and only a successful load gives a
                // displayable Markup result.
                fileLoader.loadAsset(request.url, AssetType.Html)
                    .getOrElse { error -> return Result.failure(error) }
                    .let { asset ->
                        ad.loadMarkup(activity, asset.file!!.readText())
                            .map { AssetLoadResult.Ad.Markup(ad, asset, canBeDisplayed = true) }
                    }
            }
            is AdRequest.Link -> {
                // The URL is loaded into the ad directly, with no file download first.
                ad.loadUrl(activity, request.url)
                    .map { AssetLoadResult.Ad.Url(ad, request.url, canBeDisplayed = true) }
            }
            is AdRequest.Script -> {
                ad.loadUrl(activity, request.url)
                    .map { AssetLoadResult.Ad.Url(ad, request.url, canBeDisplayed = true) }
            }
        }
    }

    private suspend fun loadByMode(
        activity: Activity,
        request: AdRequest,
        mode: LoadingStrategy,
        isPreload: Boolean
    ): Result<AssetLoadResult.Ad> =
        when (mode) {
            LoadingStrategy.DownloadAndPreload -> downloadAndPreloadAd(activity, request, isPreload)
            LoadingStrategy.DownloadOnly -> downloadAsset(request, isPreload)
        }

    private suspend fun dispatchRequest(
        activity: Activity,
        scene: AdScene
    ): Result<AssetLoadResult> =
        when (scene) {
            is AdScene.Standard -> {
                // preloadRequired only decides the tracking script, while loadingStrategy chooses
                // between download-only and download-and-preload.
                loadByMode(activity, scene.request, scene.config.loadingStrategy, scene.preloadRequired)
            }
            is AdScene.Banner -> loadImageResult(scene.url)
            is AdScene.Video -> loadVideo(scene.url)
        }

    override suspend fun loadAd(activity: Activity, scene: AdScene): Result<AssetLoadResult> {
        val uuid = scene.uuid
        // Repeated calls for the same uuid reuse the stored Result without loading again.
        val assetLoadResult = cache[uuid]

        if (assetLoadResult != null) {
            return assetLoadResult
        }

        // Two concurrent calls for the same uuid can both get past the check above and both
        // dispatch a load.
        val result = dispatchRequest(activity, scene)

        // If another load for the same uuid finished first, its result wins
        return cache.putIfAbsent(uuid, result) ?: result
    }

    override suspend fun loadImage(url: String): Result<Asset> {
        // Not stored in the map, so each call goes to the file loader.
        return fileLoader.loadAsset(url, AssetType.Image)
    }

    /**
     * After removal, the next loadAd for this uuid dispatches a fresh load, including after an
     * earlier failure.
     */
    override fun evict(uuid: String) {
        cache.remove(uuid)
    }
}
