package app.network

/** What enrollment stores: the worker's base URL, the device's token and its ntfy topic. */
data class NetworkConfig(
    val workerBaseUrl: String,
    val deviceToken: String,
    val ntfyBaseUrl: String,
    val ntfyTopic: String,
)
