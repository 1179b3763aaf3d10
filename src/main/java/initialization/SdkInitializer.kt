package initialization

import android.content.Context
import belrarex.AppComponentImpl
import belrarex.SharedComponents
import di.AppComponentHolder
import io.adn.sdk.publisher.AdnInitializationStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.Logger
import android.app.Application

/**
 * Starts the SDK from the host's context: builds the component into the holder (once per
 * process), fetches the remote config and keeps it. After a success, later calls answer Success
 * at once; after a failure, the next call fetches again.
 */
class SdkInitializer(context: Context) {
    private val appContext = context.applicationContext
    private val mutex = Mutex()

    @Volatile
    private var initialized = false

    suspend fun initialize(): AdnInitializationStatus = mutex.withLock {
        if (initialized) return AdnInitializationStatus.Success
        val component = AppComponentHolder.getOrInit { AppComponentImpl(appContext) }
        component.sessionRepository.start(appContext as Application)
        try {
            val configFetcher = component.configFetcher
            configFetcher.fetchConfig()
            configFetcher.getCachedConfig()?.let { SharedComponents.getTracking().config = it }
            component.viewFactory.initialize()
            initialized = true
            AdnInitializationStatus.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.error(TAG, e)
            AdnInitializationStatus.Failure
        }
    }

    private companion object {
        const val TAG = "SdkInitializer"
    }
}
