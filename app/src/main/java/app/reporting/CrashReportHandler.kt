package app.reporting

import android.content.Context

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
        try {
            CrashReporter.sendCrashReport(
                context = context,
                reportUrl = reportUrl,
                thread = thread,
                throwable = throwable,
            )
        } catch (e: Exception) {
            // Only Exception is caught; an Error thrown while sending skips this but still reaches
            // finally.
            timber.log.Timber.e(e, "CrashReporter: failed to send crash report")
        } finally {
            // Runs whether or not sending succeeded; with no previous handler, nothing follows the
            // report.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
