package util

import java.security.MessageDigest
import java.util.UUID

object IdUtils {
    fun generateId(): String = UUID.randomUUID().toString()

    /** The MD5 of the text's UTF-8 bytes as 32 lowercase hex digits. */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
