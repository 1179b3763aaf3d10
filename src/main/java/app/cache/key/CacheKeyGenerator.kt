package app.cache.key

import request.ContextHolder

/** Makes the memory-cache key of an image request's data. */
internal interface CacheKeyGenerator {
    fun createKey(data: Any, holder: ContextHolder): String
}
