package app.reporting

/**
 * A single buffered log entry waiting to be flushed to the Worker.
 */
data class PendingEntry(
    val ts: Long,
    val priority: Int,  // Log.ERROR=6 or Log.WARN=5
    val tag: String,
    val message: String,
    val appVersion: String = "1.0.161",
)
