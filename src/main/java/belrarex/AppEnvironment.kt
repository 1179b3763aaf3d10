package belrarex

import android.content.Context
import kotlinx.serialization.json.Json
import app.device.PreferencesDataSource
import util.BooleanToInt

/**
 * Android implementation of [AndroidServices]: the application context, the shared JSON
 * instance and a lazily created [PreferencesDataSource].
 */
internal class AppEnvironment(appContext: Context) : AndroidServices {

    private val context: Context = appContext

    override fun getContext(): Context = context

    /**
     * The Json instance is built once, when the environment is constructed.
     */
    private val json: Json = BooleanToInt.json()

    override fun getJson(): Json = json

    /**
     * PreferencesDataSource is created on first access and then reused. The default lazy is
     * synchronized across threads.
     */
    private val repositoryLazy by lazy { createRepository() }

    override fun getPreferences(): PreferencesDataSource = repositoryLazy

    private fun createRepository(): PreferencesDataSource {
        return PreferencesDataSource(context)
    }
}
