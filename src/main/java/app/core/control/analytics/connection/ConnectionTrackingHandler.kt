/*
 * Records the default network's changes in the session as "connection" entries.
 */
package app.core.control.analytics.connection

import android.net.ConnectivityManager
import android.net.Network
import app.core.control.runtime.SessionController
import app.core.control.util.SdkInitializer

class ConnectionTrackingHandler {

    /**
     * Returns without registering anything when SdkInitializer has no Application, so
     * SdkInitializer.initialize must have run first.
     */
    fun initialize() {
        val connectivityManager = SdkInitializer.application?.getSystemService(ConnectivityManager::class.java) ?: return
        // Only the default network is followed. Each onAvailable and onLost adds a "connection"
        // entry with no properties, and none while the session's tracking mode is "no_tracking".
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                SessionController.getInstance().record("connection", "available")
            }

            override fun onLost(network: Network) {
                SessionController.getInstance().record("connection", "lost")
            }
        })
    }
}
