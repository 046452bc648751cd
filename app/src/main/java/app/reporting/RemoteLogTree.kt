package app.reporting

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import app.store.KeywordSanitizer
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tree that buffers WARN/ERROR entries and flushes them to the Worker's `/logs` endpoint.
 *
 * Batches entries in memory and sends them either:
 * - immediately on ERROR
 * - periodically (every 30s)
 *
 * Nothing is sent while the worker URL or device token is missing or the sanitizer check
 * fails; entries stay buffered, the oldest dropped beyond [MAX_PENDING].
 * All sends are fire-and-forget — never blocks the caller.
 */
class RemoteLogTree(
    private val prefs: EncryptedSharedPreferences,
    private val sanitizer: KeywordSanitizer,
    /** Coroutine scope that runs the flush loop. */
    private val scope: CoroutineScope,
) : Timber.Tree() {
    /**
     * Guarded by synchronizing on itself; logging threads add entries while the flush loop drains
     * them.
     */
    private val pendingEntries = ArrayDeque<PendingEntry>()
    /**
     * Conflated, so several ERRORs before a flush collapse into one wake-up.
     */
    private val flushTrigger = Channel<Unit>(Channel.CONFLATED)

    companion object {
        private const val MAX_PENDING = 200
        private const val FLUSH_INTERVAL_MS = 30_000L
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    }

    private val httpClient = OkHttpClient.Builder().also {
        it.callTimeout(10, TimeUnit.SECONDS)
        it.connectTimeout(10, TimeUnit.SECONDS)
        it.readTimeout(10, TimeUnit.SECONDS)
    }.build()

    init {
        // Loops until the scope is cancelled.
        scope.launch {
            while (true) {
                // Proceeds on an ERROR trigger or after 30 s, whichever comes first; a timeout
                // flushes too.
                withTimeoutOrNull(FLUSH_INTERVAL_MS) { flushTrigger.receive() }

                val baseUrl = prefs.getString("worker_base_url", null)
                val deviceToken = prefs.getString("device_token", null)
                if (baseUrl.isNullOrBlank() || deviceToken.isNullOrBlank()) continue
                if (!sanitizer.isReady()) continue

                // The deque is emptied under the lock so the network call runs without holding it.
                val batch = synchronized(pendingEntries) {
                    val snapshot = pendingEntries.toList()
                    pendingEntries.clear()
                    snapshot
                }
                if (batch.isEmpty()) continue

                // Tags, sanitized messages and versions are written as escaped JSON strings
                val json = buildString {
                    append("""{"entries":[""")
                    batch.forEachIndexed { i, entry ->
                        if (i > 0) append(',')
                        // Priorities above ERROR, such as ASSERT (7), are also labelled ERROR.
                        val level = if (entry.priority >= Log.ERROR) "ERROR" else "WARN"
                        append("""{"ts":""").append(entry.ts)
                        append(""","level":"$level"""")
                        append(""","tag":""").append(JSONObject.quote(entry.tag))
                        // Only the message passes through the sanitizer; the tag is escaped
                        // unchanged.
                        append(""","message":""").append(JSONObject.quote(sanitizer.sanitize(entry.message)))
                        append(""","app_version":""").append(JSONObject.quote(entry.appVersion))
                        append('}')
                    }
                    append("]}")
                }

                // Trailing slashes are dropped: "api/" and "api" both give "api/logs".
                val url = "${baseUrl.trimEnd('/')}/logs"
                val request = Request.Builder().apply {
                    url(url)
                    method("POST", json.toRequestBody(jsonMediaType))
                    header("Authorization", "Bearer $deviceToken")
                }.build()

                withContext(Dispatchers.IO) {
                    // A failed send drops the batch; its entries are not put back.
                    val result = runCatching {
                        httpClient.newCall(request).execute().use { }
                    }

                    result.exceptionOrNull()?.let { error ->
                        // Tag the next log call on every planted tree
                        Timber.tag("RemoteLogTree")
                        // At WARN: an ERROR would wake this loop at once and send again, without pause.
                        Timber.w(error, "RemoteLogTree: flush failed")
                    }
                }
            }
        }
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // VERBOSE, DEBUG and INFO are discarded without buffering.
        if (priority < Log.WARN) return

        // The stack trace is appended so it survives as part of one message string.
        val fullMessage = if (t != null) "$message\n${t.stackTraceToString()}" else message

        synchronized(pendingEntries) {
            // At 200 entries the oldest is evicted, so a long outage keeps only the newest 200.
            if (pendingEntries.size >= MAX_PENDING) pendingEntries.removeFirst()
            pendingEntries.addLast(
                PendingEntry(
                    ts = System.currentTimeMillis(),
                    priority = priority,
                    tag = tag ?: "unknown",
                    message = fullMessage,
                ),
            )
        }

        // Flush immediately on ERROR
        if (priority >= Log.ERROR) {
            // trySend never suspends, so logging never waits; an unconsumed trigger already covers
            // this one.
            flushTrigger.trySend(Unit)
        }
    }
}
