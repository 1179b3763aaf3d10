/*
 * Opens two private SharedPreferences files: one with a fixed SDK name and one named after the
 * host package. Each is opened on first access and then reused.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences

class PreferencesDataSource(private val context: Context) {
    val defaultPreferences: SharedPreferences by lazy {
        openPreferences("ADN_SDK_PREFERENCES")
    }
    val packagePreferences: SharedPreferences by lazy {
        openPreferences("${context.packageName}_preferences")
    }

    private fun openPreferences(name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
