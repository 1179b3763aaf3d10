package adn.analytics

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/** Converts a token's JSON text into the bytes a token carries: UTF-8, gzip-compressed. */
class AdnDataConverter {
    fun compress(text: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        GZIPOutputStream(bytes).use { it.write(text.toByteArray(Charsets.UTF_8)) }
    }.toByteArray()
}
