package cache

import adn.analytics.AdnDataConverter
import app.reporting.DiagnosticReporter
import core.TokenCodec
import device.SecureRandomSource
import java.util.Base64
import org.json.JSONObject

/**
 * A token is URL-safe Base64 of a random nonce followed by the gzip-compressed JSON, so two tokens
 * of the same JSON differ. The readable form is the JSON text itself.
 */
class TokenCodecImpl(
    private val converter: AdnDataConverter,
    private val random: SecureRandomSource,
    diagnosticReporter: DiagnosticReporter,
) : TokenCodec {
    override fun encode(json: JSONObject): String {
        val bytes = random.nextBytes(NONCE_SIZE) + converter.compress(json.toString())
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    override fun encodeReadable(json: JSONObject): String = json.toString()

    companion object {
        const val NONCE_SIZE = 8
    }
}
