package connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.stateIn
import app.logging.AppLogger

/**
 * Watches network connectivity changes and executes a callback on reconnection.
 *
 * Also exposes [state] as a [StateFlow] for cases where the caller
 * should display online/offline status.
 *
 * @param context  Context used to obtain the
 *                 [ConnectivityManager] system service.
 */
class ConnectivityObserver(context: Context) {

    /**
     * Throws NullPointerException if the system service is unavailable.
     */
    val connectivityManager: ConnectivityManager =
        ContextCompat.getSystemService(context, ConnectivityManager::class.java)!!

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Hot flow emitting `true` when a network becomes available,
     * `false` when connectivity is lost and no other network provides internet.
     * Replays the current state to new collectors.
     */
    val state: StateFlow<Boolean> = callbackFlow {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        val callback = ConnectivityCallback(this, this@ConnectivityObserver)

        connectivityManager.registerNetworkCallback(networkRequest, callback)
        AppLogger.log("ConnectivityObserver: network callback registered")

        // awaitClose keeps the producer open until collection stops, then unregisters the callback
        // so it is not left with the ConnectivityManager.
        awaitClose {
            connectivityManager.unregisterNetworkCallback(callback)
            AppLogger.log("ConnectivityObserver: network callback unregistered")
        }
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = connectivityManager.activeNetwork
            ?.let { connectivityManager.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ?: false
    )

    /**
     * Continuously observes connectivity and invokes [block] on every
     * offline → online transition. Never returns normally.
     */
    suspend fun observe(block: suspend () -> Unit): Nothing {
        // Seeded from the current value so the value StateFlow replays on collection is not
        // counted as a reconnect.
        var wasConnected = state.value

        // StateFlow drops equal consecutive values, so a second onAvailable while already online
        // emits nothing here.
        state.collect { isConnected ->
            if (!wasConnected && isConnected) {
                AppLogger.log("ConnectivityObserver: reconnect detected — invoking block")
                // block runs inside collect. While it suspends, state changes are conflated and
                // only the latest is seen afterwards.
                block()
            }
            // Updated after block returns, so an offline-online flip that happens during block can
            // be missed.
            wasConnected = isConnected
        }
    }
}
