/*
 * A FileCache that leaves downloads where they are and serves a cached file only while it is
 * younger than maxAgeMillis.
 */
package adn.cache

import java.io.File
import core.FileCache as StorageRepository

class PassthroughFileCache(
    private val storageRepository: StorageRepository,
    private val maxAgeMillis: Long,
) : FileCache {

    override fun getCachedFile(url: String): File? =
        storageRepository.getValidCacheFile(url, maxAgeMillis)

    override fun keepDownloaded(url: String, downloaded: File): File = downloaded

    /**
     * No temp file is ever offered.
     */
    override fun getTempFile(): File? = null
}
