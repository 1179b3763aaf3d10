package ads.fullscreen

import di.AppComponentHolder
import errors.ErrorCode
import logging.Logger
import mapping.ErrorMapper
import initialization.SdkInitializer
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnInitializationStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles bid token requests for an [AdnAdPlacement].
 *
 * Responsibilities:
 * - Makes sure the SDK is initialized before fetching
 * - Delegates token fetching to the placement's fetcher obtained via [AppComponentHolder]
 * - Delivers the token or error to the [AdnBidTokenCallback]
 */
class BidTokenHandler internal constructor(
    private val placement: AdnAdPlacement,
    private val callback: AdnBidTokenCallback,
    private val sdkInitializer: SdkInitializer,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) {
    private val startTimeMillis = System.currentTimeMillis()

    /**
     * Each call launches its own coroutine, and the callback runs on that scope's dispatcher,
     * which is Dispatchers.Default unless another scope is passed in.
     */
    fun fetchBidToken() {
        scope.launch {
            val initStatus = sdkInitializer.initialize()
            // Any status other than Success reports SdkInitError and stops, so no fetch is
            // attempted on an uninitialized SDK.
            if (initStatus != AdnInitializationStatus.Success) {
                callback.onComplete(
                    ErrorMapper.fromCode(
                        code = ErrorCode.SdkInitError,
                    ),
                )
                return@launch
            }

            // The fetcher is looked up only after initialization succeeds.
            val bidTokenFetcher = AppComponentHolder.get().createBidTokenFetcher(placement)

            // Exactly one callback is delivered: the token on success, or a logged and mapped
            // error on failure.
            bidTokenFetcher.fetch()
                .onSuccess { bidToken ->
                    callback.onComplete(bidToken)
                }.onFailure { throwable ->
                    Logger.error("BidTokenHandler", throwable)
                    callback.onComplete(ErrorMapper.fromThrowable(throwable))
                }
        }
    }
}
