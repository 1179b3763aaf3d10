/*
 * Keeps ad assets in a private "adn_assets" directory, where each file is named by the md5 of its
 * URL, and keeps scripts in a separate "adn_scripts" directory. The path methods only build File
 * objects and never create files, and any error is logged and returned as null. clearExpiredCache
 * prunes two places. In the assets directory it removes temp files and files older than a week,
 * and it clears every file when free space runs low. In the player cache it removes files older
 * than a week.
 */
package adn.cache

import android.content.Context
import logging.Logger
import core.FileCache as StorageRepository
import util.IdUtils
import java.io.File

class FileCacheRepository(private val context: Context) : StorageRepository {
    /**
     * getDir is called on every access, and it creates the directory if it is missing.
     */
    private val assetsDir: File
        get() = context.getDir("adn_assets", Context.MODE_PRIVATE)

    override fun readAsset(assetName: String): String {
        return context.assets.open(assetName).use { it.bufferedReader().readText() }
    }
    
    override fun clearExpiredCache() {
        // 7 days is 604,800,000 ms.
        val weekInMillis = 7L * 24 * 60 * 60 * 1000
        evictOldFiles(weekInMillis)
        evictExpiredPlayerCache(weekInMillis)
    }

    override fun createTempFile(): File? {
        // The "TEMP" prefix lets isTempFile match this file, so leftovers are removed on the next
        // eviction.
        return runCatching {
            assetsDir.let { dir ->
                File(dir, "TEMP${IdUtils.generateId()}")
            }
        }.getOrElse { e ->
            Logger.error(TAG, e)
            null
        }
    }

    override fun getCacheFile(url: String): File? {
        return runCatching {
            assetsDir.let { dir ->
                File(dir, IdUtils.md5(url))
            }
        }.getOrElse { e ->
            Logger.error(TAG, e)
            null
        }
    }

    override fun getValidCacheFile(url: String, maxAgeMillis: Long?): File? {
        val cacheFile = getCacheFile(url)
        if (cacheFile == null || !cacheFile.exists()) {
            return null
        }
        // With a null maxAge, any existing file is valid. A file whose modification time reads as
        // 0 never expires.
        if (maxAgeMillis != null && CacheFileUtils.isExpiredAt(cacheFile, maxAgeMillis)) {
            return null
        }
        return cacheFile
    }

    override fun getScriptFile(name: String): File? {
        return runCatching {
            // Scripts sit outside assetsDir, so evictOldFiles never deletes them.
            var dir = context.getDir("adn_scripts", Context.MODE_PRIVATE)
            File(dir, name)
        }.getOrElse { e ->
            Logger.error(TAG, e)
            null
        }
    }

    /**
     * Recurses into subdirectories and deletes each one left with no entries. A subdirectory that
     * still holds files the predicate rejects is kept.
     */
    private fun deleteFilesMatching(dir: File, predicate: (File) -> Boolean) {
        dir.listFiles()?.forEach { file ->
            when {
                file.isFile -> if (predicate(file)) file.delete()
                file.isDirectory -> {
                    deleteFilesMatching(file, predicate)
                    // A null listing counts as empty here as well.
                    if (file.listFiles().isNullOrEmpty()) file.delete()
                }
            }
        }
    }

    private fun evictOldFiles(maxAge: Long) {
        runCatching {
            // runCatching is inline, so this return leaves evictOldFiles when there is no
            // directory.
            val dir = assetsDir.takeIf { it.isDirectory } ?: return
            val now = System.currentTimeMillis()

            deleteFilesMatching(dir) { CacheFileUtils.isTempFile(it) || CacheFileUtils.isExpired(it, maxAge, now) }

            val freeBytes = dir.freeSpace
            // A reading of 0 is excluded. Example: 50 MB free falls in 1..83,886,079, so every
            // file is deleted.
            if (freeBytes in 1..(MIN_FREE_SPACE_BYTES - 1)) {
                // This removes fresh files too, not just stale ones.
                deleteFilesMatching(dir) { it.isFile }
            }
        }.onFailure { Logger.error(TAG, it) }
    }

    private fun evictExpiredPlayerCache(maxAge: Long) {
        runCatching {
            // Only age is checked here. There is no temp-name rule.
            val dir = File(context.cacheDir, PLAYER_CACHE_DIR).takeIf { it.isDirectory } ?: return
            val now = System.currentTimeMillis()
            deleteFilesMatching(dir) { CacheFileUtils.isExpired(it, maxAge, now) }
        }.onFailure { Logger.error(TAG, it) }
    }

    private companion object {
        const val TAG = "FileCache"
        const val MIN_FREE_SPACE_BYTES = 80L * 1024 * 1024
        const val PLAYER_CACHE_DIR = "adn_exoplayer_cache"
    }
}
