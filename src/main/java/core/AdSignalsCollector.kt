package core

import app.config.InitConfig

/** Fetches the remote init config and keeps it (RemoteConfigFetcher). */
interface AdSignalsCollector {
    suspend fun fetchConfig()

    fun getCachedConfig(): InitConfig?
}
