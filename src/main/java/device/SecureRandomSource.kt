package device

import java.security.SecureRandom

/** The SDK's one source of secure random bytes. */
class SecureRandomSource(private val random: SecureRandom) {
    fun nextBytes(count: Int): ByteArray = ByteArray(count).also(random::nextBytes)
}
