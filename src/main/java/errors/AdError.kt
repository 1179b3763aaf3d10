package errors

import io.adn.sdk.publisher.AdnError

/**
 * The SDK's own error: a code and an optional message. It is a Throwable, so it can be thrown and
 * carried in a Result. Subclasses may narrow [error] (ErrorWithList keeps the VAST error URLs).
 */
open class AdError(code: ErrorCode, message: String? = null) : Exception(message) {
    open val error: ErrorCode = code

    val code: ErrorCode get() = error

    /** The publisher-facing form: the code's name and this message. */
    fun toAdnError(): AdnError = AdnError(code.errorName, message)
}

/**
 * An error that also carries the raw input that caused it, reported as debug_data.
 */
class ExceptionWithData(message: String?, data: String?, code: ErrorCode) : AdError(code, message) {
    val debugData: String? = data
}

enum class ErrorCode(val errorName: String) {
    SdkInitError("sdk_init_error"),
    LoadTimeout("load_timeout"),
    AssetRenderingError("asset_rendering_error"),
    AssetNotReady("asset_not_ready"),
    WebviewLoadError("webview_load_error"),
    PublisherSignalsParseError("publisher_signals_parse_error"),
    NoCompanionCreativesError("no_companion_creatives_error"),
    NoCreativesError("no_creatives_error"),
    VastXmlParsingError("vast_xml_parsing_error"),
    VastWrapperError("vast_wrapper_error"),
    VastWrapperXmlLoadError("vast_wrapper_xml_load_error"),
    VastWrapperLimitError("vast_wrapper_limit_error"),
    VastWrapperNoAdsError("vast_wrapper_no_ads_error"),
    VastLinearNotSupportedMediaError("vast_linear_not_supported_media_error"),
    UnknownError("unknown_error"),
}

object AdErrorFactory {
    /** An AdError passes through unchanged; any other throwable becomes UnknownError with its message. */
    fun create(throwable: Throwable): AdError =
        throwable as? AdError ?: AdError(ErrorCode.UnknownError, throwable.message ?: throwable.javaClass.simpleName)
}
