/*
 * Stores the remote init-config response as JSON text in the SDK's default preferences and
 * rebuilds an InitConfig from it. saveResponse encodes the response and writes it under a single
 * key. loadConfig reads that key, decodes the text and merges the result onto the defaults. It
 * returns null until a response has been saved, or if the stored text no longer decodes.
 */
package app.device

import android.content.SharedPreferences
import androidx.core.content.edit
import app.config.InitConfig
import app.defaults.defaultConfigEntries
import app.remote.RemoteInitConfigResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class RemoteConfigStore(
    sharedPreferencesDataSource: PreferencesDataSource,
    private val json: Json
) {
    private val preferences: SharedPreferences = sharedPreferencesDataSource.defaultPreferences

    fun loadConfig(): InitConfig? = getStoredConfig()?.let { toInitConfig(it) }

    fun saveResponse(response: RemoteInitConfigResponse) {
        preferences.edit {
            val rawResponse = json.encodeToString(response)
            // getStoredConfig reads this same key, so the two key strings must stay identical.
            putString("sdk_remote_init_config_json", rawResponse)
        }
    }

    private fun getStoredConfig(): RemoteInitConfigResponse? {
        // Returns null when nothing was stored, or when parseResponse rejects the text.
        return preferences.getString("sdk_remote_init_config_json", null)?.let { parseResponse(it) }
    }

    /** Each field the response leaves out keeps the SDK's default; its entries replace the default ones. */
    private fun toInitConfig(response: RemoteInitConfigResponse): InitConfig = InitConfig(
        response.debugMode ?: false,
        response.bootTimeEnabled ?: true,
        response.attributionEnabled ?: true,
        response.sessionTimeoutSeconds ?: 300,
        entries = defaultConfigEntries() + response.entries,
    )

    private fun parseResponse(raw: String): RemoteInitConfigResponse? {
        return try {
            json.decodeFromString<RemoteInitConfigResponse>(raw)
        } catch (e: Throwable) {
            // Corrupt or incompatible JSON is swallowed here, so loadConfig reports null instead
            // of throwing.
            null
        }
    }
}
