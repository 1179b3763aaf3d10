/*
 * Decides whether a cache file is stale or temporary: a file is expired only when its modification
 * time is known (above zero) and more than maxAge milliseconds older than now.
 */
package adn.cache

import java.io.File

object CacheFileUtils {
    fun isExpired(file: File, maxAge: Long, now: Long): Boolean =
        isExpiredAt(file, maxAge, now)

    fun isExpiredAt(file: File, maxAge: Long, now: Long = System.currentTimeMillis()): Boolean {
        val lastModified = file.lastModified()
        return lastModified > 0L && now - lastModified > maxAge
    }

    fun isTempFile(file: File): Boolean = file.name.contains("TEMP")
}
