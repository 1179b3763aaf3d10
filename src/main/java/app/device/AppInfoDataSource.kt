package app.device

import android.content.Context

/** The host app as the SDK reports it: its id (the package) and version. */
class AppInfoDataSource(private val context: Context) {
    fun getAppId(): String = context.packageName

    fun getBundleId(): String = context.packageName

    fun getAppVersion(): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
}
