/*
 * Relays Android network callbacks into a Boolean channel: an available network sends true, while
 * a lost network sends false only when the active network no longer reports internet capability.
 */
package connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.ProducerScope
import app.logging.AppLogger

/**
 * Network callback that forwards connectivity events to the callback flow scope.
 */
class ConnectivityCallback(
    private val scope: ProducerScope<Boolean>,
    private val observer: ConnectivityObserver
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        AppLogger.log("ConnectivityObserver: network available — %s", network)
        // trySend does not suspend, so a full or closed channel drops the value rather than
        // blocking the callback.
        scope.trySend(true)
    }

    override fun onLost(network: Network) {
        AppLogger.log("ConnectivityObserver: network lost — %s", network)
        // Another network may still carry internet after this one drops.
        val active = observer.connectivityManager.activeNetwork
        val isStillConnected = active?.let {
            val caps = observer.connectivityManager.getNetworkCapabilities(it)
            // No active network or no capabilities counts as disconnected.
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } ?: false

        if (!isStillConnected) {
            scope.trySend(false)
        }
    }
}
