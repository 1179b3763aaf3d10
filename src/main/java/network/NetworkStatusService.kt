/*
 * Reports the active connection type from ConnectivityManager. Wifi is checked before cellular,
 * and cellular before ethernet, so a network with several transports reports the first match.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The device's current connection: "wifi", "cellular", "ethernet", "other" or "none". */
interface NetworkStatusService {
    fun getStatus(): String
}

class NetworkStatusServiceImpl(private val context: Context) : NetworkStatusService {
    /**
     * An exception thrown anywhere in the lookup also yields none.
     */
    override fun getStatus(): String = runCatching {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, returns none early.
        val caps = manager.getNetworkCapabilities(manager.activeNetwork ?: return "none") ?: return "none"
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }.getOrDefault("none")
}
