package adn.cache

import java.io.File

/** How a script provider keeps what it downloads: where a cached copy is, and what to keep. */
interface FileCache {
    fun getCachedFile(url: String): File?

    /** Keeps the file downloaded from [url] and returns the file to read from now on. */
    fun keepDownloaded(url: String, downloaded: File): File

    /** A file to read while nothing for the current URL is cached, or null. */
    fun getTempFile(): File?
}
