package core

/** Sends one SDK event (JSON text) to the events endpoint (RemoteEventUploader). */
interface RemoteConfigSource {
    suspend fun upload(eventJson: String?)
}
