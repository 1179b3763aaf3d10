package device

import java.security.SecureRandom

/** The SDK's one source of secure random bytes. */
class SecureRandomSource(private val random: SecureRandom) {
    fun nextBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
}
