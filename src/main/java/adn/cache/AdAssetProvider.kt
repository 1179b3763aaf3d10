package adn.cache

import app.repository.AssetProvider
import app.repository.FileLoader
import app.repository.StorageRepository
import java.util.concurrent.atomic.AtomicReference

class AdAssetProvider(
    private val storageRepository: StorageRepository,
    private val adFileLoader: FileLoader,
    private val cacheStrategy: CacheStrategy,
    private val fallbackAssetName: String,
) : AssetProvider {

    private val currentPath = AtomicReference<String?>(null)

    override fun getAssetPath(): String {
        // A prepared path takes priority. Until one is set, the fallback asset's storage path is
        // resolved on every call.
        currentPath.get()?.let { return it }
        return storageRepository.getPath(fallbackAssetName)
    }

    override suspend fun prepareAdFile(assetName: String?) {
        val cachedFile = cacheStrategy.getCachedFile(assetName)
        if (cachedFile != null) {
            // The cached file's contents are the asset path, not the asset itself.
            currentPath.set(cachedFile.readText())
            return
        }

        val fallbackFile = cacheStrategy.getFallbackFile()
        val fallbackPath = fallbackFile?.readText() ?: storageRepository.getPath(fallbackAssetName)
        // The fallback path is set before the download, so getAssetPath has a usable value while
        // loading. If load or store throws, the fallback path remains.
        currentPath.set(fallbackPath)
        val downloadedFile = adFileLoader.load(assetName)
        val newPath = cacheStrategy.store(assetName, downloadedFile).readText()
        currentPath.set(newPath)
    }
}
