package adn.cache

import core.AssetProvider
import core.FileCache as StorageRepository
import core.FileLoader
import java.util.concurrent.atomic.AtomicReference

class AdAssetProvider(
    private val storageRepository: StorageRepository,
    private val adFileLoader: FileLoader,
    private val cacheStrategy: FileCache,
    private val fallbackAssetName: String,
) : AssetProvider {

    private val currentPath = AtomicReference<String?>(null)

    override fun getAssetPath(): String {
        // A prepared path takes priority. Until one is set, the fallback asset's storage path is
        // resolved on every call.
        currentPath.get()?.let { return it }
        return storageRepository.readAsset(fallbackAssetName)
    }

    override suspend fun prepareAdFile(assetName: String?) {
        val cachedFile = cacheStrategy.getCachedFile(assetName.orEmpty())
        if (cachedFile != null) {
            // The cached file's contents are the asset path, not the asset itself.
            currentPath.set(cachedFile.readText())
            return
        }

        val fallbackFile = cacheStrategy.getTempFile()
        val fallbackPath = fallbackFile?.readText() ?: storageRepository.readAsset(fallbackAssetName)
        // The fallback path is set before the download, so getAssetPath has a usable value while
        // loading. If load or store throws, the fallback path remains.
        currentPath.set(fallbackPath)
        val downloadedFile = adFileLoader.load(assetName)
        val newPath = cacheStrategy.keepDownloaded(assetName.orEmpty(), downloadedFile).readText()
        currentPath.set(newPath)
    }
}
