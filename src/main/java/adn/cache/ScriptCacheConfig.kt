/*
 * Names the single script file and the preference key that holds its URL's md5.
 */
package adn.cache

data class ScriptCacheConfig(val fileName: String, val urlMd5PrefsKey: String)
