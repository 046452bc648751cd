package app.reporting

import A.h_2
import C.j_2
import I4.C_2
import I4.D_2
import I4.y_2
import Y4.JsonEscaper
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import app.store.ChatStore
import v5.b_2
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
    private val sanitizer: ChatStore,
    /** Coroutine scope that runs the flush loop. */
    private val scope: CoroutineScope,
) : b_2() {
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
        private val jsonMediaType = y_2.a("application/json; charset=utf-8")
    }

    private val httpClient = D_2(C_2().also {
        it.w = J4.c_2.b(10, TimeUnit.SECONDS)
        it.a(10, TimeUnit.SECONDS)
        it.b(10, TimeUnit.SECONDS)
    })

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
                    batch.forEachIndexed { i, e ->
                        if (i > 0) append(',')
                        // Priorities above ERROR, such as ASSERT (7), are also labelled ERROR.
                        val level = if (e.priority >= Log.ERROR) "ERROR" else "WARN"
                        append("""{"ts":""").append(e.ts)
                        append(""","level":"$level"""")
                        append(""","tag":""").append(JsonEscaper.d(e.tag))
                        // Only the message passes through the sanitizer; the tag is escaped
                        // unchanged.
                        append(""","message":""").append(JsonEscaper.d(sanitizer.sanitize(e.message)))
                        append(""","app_version":""").append(JsonEscaper.d(e.appVersion))
                        append('}')
                    }
                    append("]}")
                }

                // Trailing slashes are dropped: "api/" and "api" both give "api/logs".
                val url = "${baseUrl.trimEnd('/')}/logs"
                val request = h_2(1).apply {
                    I(url)
                    w("POST", j_2.n(json, jsonMediaType))
                    u("Authorization", "Bearer $deviceToken")
                }.i()

                withContext(Dispatchers.IO) {
                    // A failed send drops the batch; its entries are not put back.
                    val result = runCatching {
                        httpClient.a(request).e().use { }
                    }

                    result.exceptionOrNull()?.let { e ->
                        val forest = v5.c_2.a
                        // Tag the next log call on every planted tree
                        for (tree in v5.c_2.c) {
                            tree.a.set("RemoteLogTree")
                        }
                        forest.h(e, "RemoteLogTree: flush failed")
                    }
                }
            }
        }
    }

    override fun e(priority: Int, tag: String?, message: String, t: Throwable?) {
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
