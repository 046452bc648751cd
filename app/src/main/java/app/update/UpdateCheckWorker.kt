package app.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.network.NetworkConfigProvider
import okhttp3.OkHttpClient

/** Checks the backend for a newer version and downloads its APK. */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
    private val updateRepository: UpdateRepository,
    private val httpClient: OkHttpClient,
    private val networkConfigProvider: NetworkConfigProvider,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = throw NotImplementedError("Step 12: the update check")
}
