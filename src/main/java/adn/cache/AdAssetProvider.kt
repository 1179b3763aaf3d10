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

    private val currentScript = AtomicReference<String?>(null)

    override fun getScript(): String {
        // A prepared script takes priority. Until one is set, the fallback asset is read on every
        // call.
        currentScript.get()?.let { return it }
        return storageRepository.readAsset(fallbackAssetName)
    }

    override suspend fun prepareAdFile(url: String?) {
        val cachedFile = cacheStrategy.getCachedFile(url.orEmpty())
        if (cachedFile != null) {
            // The cached file holds the script text.
            currentScript.set(cachedFile.readText())
            return
        }

        val fallbackFile = cacheStrategy.getTempFile()
        val fallbackScript = fallbackFile?.readText() ?: storageRepository.readAsset(fallbackAssetName)
        // The fallback script is set before the download, so getScript has a usable value while
        // loading. If load or store throws, the fallback script remains.
        currentScript.set(fallbackScript)
        val downloadedFile = adFileLoader.load(url)
        val newScript = cacheStrategy.keepDownloaded(url.orEmpty(), downloadedFile).readText()
        currentScript.set(newScript)
    }
}
