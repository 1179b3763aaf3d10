package core

/** Sends one event JSON to the events endpoint (RemoteEventUploader). */
interface RemoteConfigSource {
    suspend fun upload(eventJson: String?)
}
