package core

/** Serves one script (OMSDK or the playable bridge): the cached or downloaded one, else the bundled one. */
interface AssetProvider {
    fun getScript(): String

    suspend fun prepareAdFile(url: String?)
}
