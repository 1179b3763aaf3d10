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

    override val context: Context = appContext

    /**
     * The Json instance is built once, when the environment is constructed.
     */
    override val json: Json = BooleanToInt.json()

    /**
     * PreferencesDataSource is created on first access and then reused. The default lazy is
     * synchronized across threads.
     */
    private val repositoryLazy by lazy { createRepository() }

    override val preferences: PreferencesDataSource
        get() = repositoryLazy

    private fun createRepository(): PreferencesDataSource {
        return PreferencesDataSource(context)
    }
}
