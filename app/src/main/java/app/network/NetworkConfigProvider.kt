package app.network

import android.content.Context
import android.content.SharedPreferences

/** Reads the network config that enrollment stored in the app's prefs; null before enrollment. */
class NetworkConfigProvider(
    private val context: Context,
    private val prefs: SharedPreferences,
) {
    fun currentConfig(): NetworkConfig? {
        val workerBaseUrl = prefs.getString("worker_base_url", null) ?: return null
        val deviceToken = prefs.getString("device_token", null) ?: return null
        val ntfyTopic = prefs.getString("ntfy_topic", null) ?: return null
        val ntfyBaseUrl = prefs.getString("ntfy_base_url", "https://ntfy.sh/") ?: "https://ntfy.sh/"
        return NetworkConfig(workerBaseUrl, deviceToken, ntfyBaseUrl, ntfyTopic)
    }
}
