/*
 * Caches one script file, named by config.fileName, and stores the md5 of its source URL in
 * preferences. A URL counts as cached only when the file exists and the stored hash matches that
 * URL. A download is copied to a ".tmp" sibling and then renamed onto the target, so a partial
 * copy never sits at the target path.
 */
package adn.cache

import androidx.core.content.edit
import app.device.PreferencesDataSource
import core.FileCache as StorageRepository
import util.IdUtils
import java.io.File

class PrefsKeyedFileCache(
    private val storageRepository: StorageRepository,
    sharedPreferencesDataSource: PreferencesDataSource,
    private val config: ScriptCacheConfig,
) : FileCache {

    private val prefs = sharedPreferencesDataSource.defaultPreferences

    override fun getCachedFile(url: String): File? {
        val file = getCacheFile() ?: return null
        return file.takeIf {
            // If no hash is stored, or the file came from another URL, the result is null.
            it.exists() && prefs.getString(config.urlMd5PrefsKey, null) == IdUtils.md5(url)
        }
    }

    override fun keepDownloaded(url: String, downloaded: File): File {
        val target = getCacheFile() ?: return downloaded
        val tmp = File(target.parentFile, config.fileName + TEMP_SUFFIX)
        downloaded.copyTo(tmp, overwrite = true)
        if (!tmp.renameTo(target)) {
            tmp.delete()
            // When the rename fails, the caller keeps using the downloaded file and the stored
            // hash stays unchanged.
            return downloaded
        }
        // The hash is written only after the rename succeeds, so it never points at a file that
        // isn't there.
        prefs.edit { putString(config.urlMd5PrefsKey, IdUtils.md5(url)) }
        return target
    }

    /**
     * Returns the existing script whatever URL it came from.
     */
    override fun getTempFile(): File? = getCacheFile()?.takeIf { it.exists() }

    private fun getCacheFile(): File? = storageRepository.getScriptFile(config.fileName)

    private companion object {
        const val TEMP_SUFFIX = ".tmp"
    }
}
