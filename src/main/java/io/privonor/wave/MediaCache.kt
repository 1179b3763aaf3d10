/*
 * Downloads content over HTTP, stores it in a "media" subdirectory through FileUtils, and records
 * each stored path with a timestamp in the key-value store so that cleanExpired can later drop
 * entries older than the lifetime. getOrFetch returns the content as a string, and load returns
 * the stored file's path; both check the cache first, and a miss leads to a fetchResponse
 * download. The async variants run that work on the I/O executor and post the callbacks on the CPU
 * executor. The shared state is the downloaded-files set plus one timestamp per path, updated by
 * recordDownloaded.
 */
package io.privonor.wave

import android.text.format.DateUtils
import android.webkit.URLUtil
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.ioExecutor
import java.io.IOException
import java.io.InputStream

internal class MediaCache(
    private val httpCall: HttpCall,
    private val fileUtils: FileUtils,
    private val sharedPref: KeyValueStore
) {
    /**
     * Every storage failure is wrapped in an IOException that keeps the original as its cause.
     */
    private object CacheErrorMapper :
        Function1<Throwable, Throwable>{
        override fun invoke(it: Throwable): Throwable = IOException("Error trying to cache downloaded content", it)
    }

    fun fetchAsync(
        url: String,
        shouldCache: Boolean = true,
        onSuccess: (String) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        ioExecutor {
            getOrFetch(url, shouldCache).fold(
                onSuccess = { content -> cpuExecutor { onSuccess(content) } },
                onFailure = { exception -> cpuExecutor { onFailure(exception) } }
            )
        }
    }

    fun getOrFetch(
        url: String,
        shouldCache: Boolean = true
    ): Result<String> {
        // The cache is keyed only by this guessed file name, so URLs that yield the same name
        // share one cached file.
        val fileName = fileNameFromUrl(url)

        val cachedPath = fileUtils.find(fileName, CACHE_SUB_DIR)
        val cachedContent = cachedPath?.let { path -> fileUtils.resolve(path) }

        // Only a successful resolve counts as a hit, and cachedContent is non-null only when
        // cachedPath was found, so the !! holds. A file that exists but fails to resolve falls
        // through to a fresh download.
        if (cachedContent?.isSuccess == true) {
            recordDownloaded(cachedPath!!)
            return cachedContent
        }

        return cacheAndReturn(url, shouldCache, fileName)
    }

    private fun cacheAndReturn(
        contentUrl: String,
        shouldCache: Boolean,
        fileName: String
    ): Result<String> = fetchResponse(contentUrl).flatMap { inputStream ->
        val result = inputStream.toInputStreamString()
        // The caller gets the downloaded string right away, whether storing later succeeds or not.
        if (shouldCache) {
            // Storing is queued as a separate I/O task, so the result returns without waiting for
            // the write; the string is re-encoded by byteInputStream before it is written.
            ioExecutor {
                val downloadedContentSuccess =
                    result.byteInputStream()
                        .storeStream(fileName)

                downloadedContentSuccess.let {
                    if (it.isSuccess) {
                        recordDownloaded(it.getOrThrow())
                    }
                }
                // A failed write is only logged and never reaches the caller.
                downloadedContentSuccess.exceptionOrNull()?.let { exception ->
                    Logger.log(Logger.Category.Cache, "Failed to cache content", exception)
                }
            }
        }
        return@flatMap Result.success(result)
    }

    fun fetchAsync(
        url: String,
        onSuccess: (String) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        ioExecutor {
            load(url).fold(
                onSuccess = { path -> cpuExecutor { onSuccess(path) } },
                onFailure = { exception -> cpuExecutor { onFailure(exception) } }
            )
        }
    }

    fun load(url: String): Result<String> {
        val fileName = fileNameFromUrl(url)
        val existingMediaPath = fileUtils.find(fileName, CACHE_SUB_DIR)
        if (existingMediaPath != null) {
            recordDownloaded(existingMediaPath)
            return Result.success(existingMediaPath)
        }

        // Unlike cacheAndReturn, the write here is synchronous, and its failure becomes the
        // returned result.
        return fetchResponse(url).flatMap { inputStream ->
            val downloadedContentSuccess = inputStream.storeStream(fileName)
            if (downloadedContentSuccess.isSuccess) {
                recordDownloaded(downloadedContentSuccess.getOrThrow())
            }
            return@flatMap downloadedContentSuccess
        }
    }

    fun cleanExpired() {
        Logger.log(Logger.Category.Init, Logger.Category.Cache, "Checking cache for expiry triggered")
        val lastCheckTime = sharedPref.get(MEDIA_CACHE_CHECKED_TIMESTAMP, -1L)
        // The -1 default is never today, so the first call always goes on to check.
        if (DateUtils.isToday(lastCheckTime)) {
            Logger.log(
                Logger.Category.Init, Logger.Category.Cache, "Check was already done for this day",
                "LastCheckTime" to lastCheckTime
            )

            return
        }
        // The clear is only queued; the timestamp is written right after, without waiting for it.
        ioExecutor {
            fileUtils.clear(CACHE_SUB_DIR)
        }
        sharedPref.put(MEDIA_CACHE_CHECKED_TIMESTAMP, Clock.now())

        val downloadedFiles = sharedPref.get(DOWNLOADED_FILES, emptySet<String>())

        if (downloadedFiles.isEmpty()) {
            return
        }

        val remainingFiles =
            downloadedFiles.toMutableSet().apply {
                Logger.log(
                    Logger.Category.Init, Logger.Category.Cache, "Checking expiry of cached files",
                    CacheLogKeys.FILE_COUNT to this.size
                )
            }.apply {
                // The predicate also deletes each stale file and its timestamp key. For example, a
                // file recorded eight days ago exceeds the seven-day lifetime and is removed.
                removeAll { filePath ->
                    isStale(filePath).also { shouldDelete ->
                        if (shouldDelete) {
                            Logger.logDebug(
                                Logger.Category.Init, Logger.Category.Cache, "Removing cached file",
                                "Path" to filePath,
                                "CacheTime" to sharedPref.get(filePath, Clock.now())
                            )
                            ioExecutor { fileUtils.deleteFile(filePath) }
                            sharedPref.remove(filePath)
                        }
                    }
                }
            }

        // The set is written back only when at least one entry was removed.
        if (remainingFiles.size != downloadedFiles.size) {
            sharedPref.put(DOWNLOADED_FILES, remainingFiles)
        }
    }

    private fun fileNameFromUrl(contentUrl: String) = URLUtil.guessFileName(contentUrl, null, null)

    /**
     * A path with no timestamp defaults to now, so the difference is 0 and it is never stale.
     */
    private fun isStale(path: String) = (Clock.now() - sharedPref.get(path, Clock.now())) > CACHE_LIFETIME_TIME

    /**
     * The timestamp is refreshed on every call, including cache hits, so a file still in use keeps
     * being treated as fresh. The set is rewritten only when the path is new.
     */
    private fun recordDownloaded(path: String) {
        cpuExecutor {
            val downloadedFiles = sharedPref.get(DOWNLOADED_FILES, emptySet<String>())
                .toMutableSet().apply {
                    sharedPref.put(path, Clock.now())
                    val newElement = add(path)
                    if (newElement) {
                        sharedPref.put(DOWNLOADED_FILES, this)
                    }
                }
        }
    }

    fun deleteFile(path: String) {
        ioExecutor {
            fileUtils.deleteFile(path)
        }
    }

    private fun InputStream.storeStream(fileName: String): Result<String> =
        fileUtils.store(this@storeStream, fileName, CACHE_SUB_DIR)
            .mapFailure(CacheErrorMapper)

    @Suppress("TooGenericExceptionCaught")
    private fun fetchResponse(contentUrl: String): Result<InputStream> = try {
        httpCall.request(
            uri = contentUrl,
            additionalHeader = mapOf("Accept-Encoding" to "gzip")
        ).let { response ->
            if (response.isSuccessful) {
                response.body.let { responseBody ->
                    if (responseBody == null || responseBody.contentLength() == 0L) {
                        Result.failure(IOException("Empty response body was received: $contentUrl"))
                    } else {
                        Result.success(responseBody.byteStream())
                    }
                }
            } else {
                Result.failure(IOException("Unsuccessful response code received: ${response.code}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    companion object {
        private const val CACHE_SUB_DIR = "media"
        private const val MEDIA_CACHE_CHECKED_TIMESTAMP = "io.privonor.wave.MEDIA_CACHE_CHECKED_TIMESTAMP"
        private const val DOWNLOADED_FILES = "io.privonor.wave.DOWNLOADED_FILES"

        // seven days in milliseconds
        private const val CACHE_LIFETIME_TIME = 604800000L
    }
}
