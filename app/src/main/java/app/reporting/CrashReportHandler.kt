package app.reporting

import android.content.Context
import timber.log.Timber

/**
 * Uncaught-exception handler that sends a crash report via [CrashReporter]
 * then delegates to the previous handler (so normal crash behaviour is preserved).
 */
class CrashReportHandler(
    private val context: Context,
    private val reportUrl: String,
    private val defaultHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Sent on a thread of its own (the crashing thread may be the main thread, where no network
        // call may run), waited for at most SEND_WAIT_MS.
        val sender = Thread {
            try {
                CrashReporter.sendCrashReport(
                    context = context,
                    reportUrl = reportUrl,
                    thread = thread,
                    throwable = throwable,
                )
            } catch (e: Exception) {
                Timber.e(e, "CrashReporter: failed to send crash report")
            }
        }
        try {
            sender.start()
            sender.join(SEND_WAIT_MS)
        } finally {
            // Runs whether or not sending succeeded; with no previous handler, nothing follows the
            // report.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private companion object {
        const val SEND_WAIT_MS = 15_000L
    }
}
