package core

import java.io.File

/** The SDK's file storage: bundled assets, the asset cache and the script files. */
interface FileCache {
    /** The text of an asset bundled in the APK. */
    fun readAsset(assetName: String): String

    fun clearExpiredCache()

    fun createTempFile(): File?

    fun getCacheFile(url: String): File?

    /** The cached file of [url] if it exists and is younger than [maxAgeMillis] (null: any age). */
    fun getValidCacheFile(url: String, maxAgeMillis: Long?): File?

    fun getScriptFile(name: String): File?
}
