package app.reporting

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import android.content.Context
import android.os.Build
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends crash reports with the real stacktrace to a report endpoint.
 *
 * Sends the stacktrace plus app and device metadata.
 */
object CrashReporter {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Built on the first report, not when the object is loaded.
     */
    private val httpClient by lazy {
        // Each of the three durations is 10 seconds, bounding how long a report can hold the
        // crashing thread.
        OkHttpClient.Builder().also {
            it.callTimeout(10, TimeUnit.SECONDS)
            it.connectTimeout(10, TimeUnit.SECONDS)
            it.readTimeout(10, TimeUnit.SECONDS)
        }.build()
    }

    /**
     * Send a crash report with real stacktrace to the report endpoint.
     *
     * @param context Android context (for package info).
     * @param reportUrl The URL the report is posted to.
     * @param thread The thread that crashed.
     * @param throwable The exception that caused the crash.
     * @throws JSONException If the payload cannot be serialized.
     */
    @Throws(JSONException::class)
    fun sendCrashReport(
        context: Context,
        reportUrl: String,
        thread: Thread,
        throwable: Throwable,
    ) {
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Throwable) {
            "unknown"
        }
        // Catching Throwable also covers platforms without longVersionCode, which then report -1.
        val versionCode = try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: Throwable) {
            -1L
        }

        val payload = JSONObject().apply {
            put("app_version", appVersion)
            put("app_version_code", versionCode)
            put("android_version", Build.VERSION.RELEASE)
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("thread", thread.name)
            put("exception", throwable.javaClass.name)
            // A null message is stored as "" so the key is always present.
            put("message", throwable.message ?: "")
            put("stacktrace", throwable.stackTraceToString())
            // Time of sending; from the uncaught handler this is just after the crash.
            put("timestamp", System.currentTimeMillis())
            put("debug", false)
        }

        val request = Request.Builder()
        .apply {
            url(reportUrl)
            method("POST", payload.toString().toRequestBody(jsonMediaType))
            header("X-App-Id", context.packageName)
        }
        .build()

        // Runs on the calling thread; the result is only closed, never inspected.
        httpClient.newCall(request).execute().use { }
    }
}
