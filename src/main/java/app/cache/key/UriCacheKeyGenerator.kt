/*
 * Builds cache keys from Uris: android.resource Uris get the current configuration's hash
 * appended, so one resource under different configurations keys separately; any other Uri keys by
 * its string.
 */
package app.cache.key

import android.content.ContentResolver
import android.net.Uri
import request.ContextHolder
import config.ConfigHasher

/**
 * Generates cache keys for Uri values.
 */
internal class UriCacheKeyGenerator : CacheKeyGenerator {

    override fun createKey(
        data: Any,
        holder: ContextHolder
    ): String {
        // Throws ClassCastException if data is not a Uri.
        return keyForUri(data as Uri, holder)
    }

    fun keyForUri(uri: Uri, holder: ContextHolder): String {
        if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            val config = holder.context.resources.configuration
            val configHash = ConfigHasher.hash(config)
            return "$uri-$configHash"
        }
        return uri.toString()
    }
}
