package adn.cache

import app.remote.RemoteFetcher
import app.repository.EventUploader

class RemoteEventUploader(
    private val remoteDataSource: RemoteFetcher,
) : EventUploader {
    /**
     * eventJson is passed through unchanged, including null.
     */
    override suspend fun upload(eventJson: String?) {
        remoteDataSource.sendEvent(eventJson)
    }
}
