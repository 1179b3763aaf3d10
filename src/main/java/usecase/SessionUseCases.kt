package usecase

import adn.cache.CachedPayloadStore
import adn.cache.ConfigDataSourceAdapter
import cache.AssetCacheStore
import core.SdkSessionRepository

/** The session's clock: the asset cache store of the session. */
internal class Clock(val sessionStore: AssetCacheStore)

/** Records events against the SDK session. */
internal class EventRecorder(val sessionRepository: SdkSessionRepository)

/** The default config: the publisher signals and the SDK's settings. */
class DefaultConfig(val requestConfig: CachedPayloadStore, val responseConfig: ConfigDataSourceAdapter)
