package mapping

import errors.AdError
import errors.AdErrorFactory
import errors.ErrorCode
import io.adn.sdk.publisher.AdnError

/**
 * Maps the SDK's errors to the publisher-facing [AdnError].
 */
object ErrorMapper {
    fun fromCode(code: ErrorCode, message: String? = null): AdnError = AdError(code, message).toAdnError()

    fun fromThrowable(throwable: Throwable): AdnError = AdErrorFactory.create(throwable).toAdnError()
}
