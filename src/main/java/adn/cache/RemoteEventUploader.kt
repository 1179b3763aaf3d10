/*
 * Passes each event string, which may be null, straight to RemoteFetcher.sendEvent, with no
 * buffering or retry.
 */
package adn.cache

import core.RemoteConfigSource
import remote.RemoteFetcher

class RemoteEventUploader(
    private val remoteDataSource: RemoteFetcher,
) : RemoteConfigSource {
    override suspend fun upload(eventJson: String?) {
        remoteDataSource.sendEvent(eventJson)
    }
}
