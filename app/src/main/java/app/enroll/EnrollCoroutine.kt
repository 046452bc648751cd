/*
 * Runs one device enrollment against a worker service through Retrofit and writes the outcome into
 * the view model's state. It builds the API client and makes sure a device id is stored. It then
 * posts the credentials and maps HTTP failures to messages. On success it stores the returned
 * tokens and marks the device enrolled, then reports success and starts a keyword sync.
 */
package app.enroll

import android.os.Build
import androidx.core.content.edit
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import app.remote.erp.AlteNexApi
import com.altenex.app.data.remote.model.EnrollRequest
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import app.network.RetrofitFactory.createRetrofit
import sync.oneTimeKeywordSyncRequest

/**
 * Makes one enrollment attempt. Every outcome sets viewModel.state to SuccessState or an ErrorState,
 * and runCatching turns thrown exceptions into errors as well.
 */
internal suspend fun enroll(
    viewModel: EnrollViewModel,
    workerBaseUrl: String,
    apiKey: String,
    apiSecret: String,
) {
    runCatching {
        val retrofit = createRetrofit(workerBaseUrl, null)
        val api = retrofit.create(AlteNexApi::class.java)
        // The device id is read from prefs and generated only when none is stored, so repeated
        // attempts and later enrollments send the same id.
        val deviceId = viewModel.prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { newId ->
            viewModel.prefs.edit { putString("device_id", newId) }
        }

        val response = api.enroll(
            EnrollRequest(
                apiKey,
                apiSecret,
                deviceId,
                "${Build.MANUFACTURER} ${Build.MODEL}",
            )
        )

        // HTTP failures return early without touching prefs. For example, a 401 reports bad
        // credentials, while a 503 falls to the generic branch, which includes its code.
        if (!response.isSuccessful) {
            val code = response.code()
            viewModel.state.value = ErrorState(
                when (code) {
                    401 -> "API key or secret is incorrect."
                    400 -> "Invalid URL or missing fields."
                    502 -> "Cannot reach ERPNext — check URL."
                    else -> "Server error (HTTP $code). Try again."
                }
            )
            return
        }

        // A successful status with no body is still treated as a failure, so nothing is stored
        // unless the server returned enrollment data.
        val body = response.body()
        if (body == null) {
            viewModel.state.value = ErrorState("Server returned an empty response — please try again.")
            return
        }

        // All enrollment fields are written in a single edit block; null user fields are stored as
        // empty strings rather than left absent.
        viewModel.prefs.edit {
            putString("worker_base_url", workerBaseUrl)
            putString("device_token", body.deviceToken)
            putString("ntfy_topic", body.ntfyTopic)
            putBoolean("is_enrolled", true)
            putString("user_id", body.frappeUser ?: "")
            putString("user_full_name", body.frappeFullName ?: "")
        }

        // Success is published before the sync work is enqueued. REPLACE cancels any pending
        // keyword_sync_one_time job, so only the newest request runs.
        viewModel.state.value = SuccessState
        WorkManager.getInstance(viewModel.context)
            .enqueueUniqueWork("keyword_sync_one_time", ExistingWorkPolicy.REPLACE, oneTimeKeywordSyncRequest())
    }.onFailure { e ->
        viewModel.state.value = ErrorState(
            when (e) {
                is UnknownHostException -> "Cannot reach Worker. Check URL and network."
                is SocketTimeoutException -> "Connection timed out."
                else -> "Enrollment failed — please check your details and try again."
            }
        )
    }
}
