package core

/** Serves one script (OMSDK or the playable bridge): the cached or downloaded one, else the bundled one. */
interface AssetProvider {
    fun getAssetPath(): String

    suspend fun prepareAdFile(assetName: String?)
}
